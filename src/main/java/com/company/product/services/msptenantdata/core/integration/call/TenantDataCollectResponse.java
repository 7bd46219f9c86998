package com.company.product.services.msptenantdata.core.integration.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectResponse {

    public enum RESULT {
        SUCCESS,
        FAILED
    }

    private Object collectedData;
    private String failedReason;
    private RESULT result;
    private Throwable throwable;
}
