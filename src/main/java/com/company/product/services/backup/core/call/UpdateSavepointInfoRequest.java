package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to change the retention and description of a savepoint.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class UpdateSavepointInfoRequest extends AsyncSupportedRequest {
    private Long savepointId;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private Boolean expired;
    private String description;
}
