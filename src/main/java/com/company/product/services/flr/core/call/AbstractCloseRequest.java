package com.company.product.services.flr.core.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of the requests to close a recovery session: which session, whether running operations are
 * stopped to close it, and the account the close runs as.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractCloseRequest extends AsyncSupportedRequest {
    private String sessionUuid;
    private boolean force;
    private BasicAccountInfo accountInfo;
}
