package com.company.product.services.deploy.smb.call.response;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether the hosts accepted the connection; when not, the first host that failed and why.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckConnectionResponse {
    private boolean connected;
    private String host;
    private REASON reason;

    public enum REASON {
        INVALID_CREDENTIAL,
        CONNECTION_TIMEOUT,
        SMB2REQUIRED,
        SHARES_DISABLED,
        ACCESS_DENIED,
        INVALID_OS_CONFIGURATION
    }
}
