package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractConnectionResponse {

    public enum RESULT {
        OK, SUCCESS_AUTHORIZATION, SUCCESS_CHECK_AUTHORIZATION, SUCCESS_GET_CERTIFICATE, AUTHENTICATION_FAILED, CONNECTION_REFUSED, CONNECTION_TIME_OUT, INCOMPATIBLE, TENANT_DELETED, TENANT_DISABLED, OTHERS
    }

    private RESULT result;
    private String reason;

    /**
     * Only OK and the authorization results count as success; SUCCESS_GET_CERTIFICATE and all failure
     * results do not.
     */
    public boolean isOK() {
        return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result
                || RESULT.SUCCESS_CHECK_AUTHORIZATION == result;
    }
}
