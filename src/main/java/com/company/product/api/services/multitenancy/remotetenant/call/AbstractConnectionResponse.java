package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractConnectionResponse {

    public enum RESULT {
        OK, SUCCESS_CHECK_AUTHORIZATION, SUCCESS_GET_CERTIFICATE, AUTHENTICATION_FAILED, CONNECTION_REFUSED, CONNECTION_TIME_OUT, INCOMPATIBLE, TENANT_DELETED, TENANT_DISABLED, OTHERS
    }

    private RESULT result;
    private String reason;

    public boolean isOK() {
        return RESULT.OK == result;
    }
}
