package com.company.product.services.msptenantdata.core.integration.call;

import lombok.Getter;

/**
 * The outcome of collecting data from a tenant: the collected data when it finished, the failure
 * otherwise. The result names match CollectTenantEventDataResponse.RESULT.
 */
@Getter
public class TenantDataCollectResponse {

    public enum RESULT {
        FINISHED,
        FAILED
    }

    private final RESULT result;
    private final Object collectedData;
    private final String failedReason;
    private final Throwable throwable;

    private TenantDataCollectResponse(RESULT result, Object collectedData, Throwable throwable) {
        this.result = result;
        this.collectedData = collectedData;
        this.throwable = throwable;
        this.failedReason = throwable != null ? String.valueOf(throwable.getMessage()) : null;
    }

    public static TenantDataCollectResponse finish(Object collectedData) {
        return new TenantDataCollectResponse(RESULT.FINISHED, collectedData, null);
    }

    public static TenantDataCollectResponse failedWithException(Throwable throwable) {
        return new TenantDataCollectResponse(RESULT.FAILED, null, throwable);
    }
}
