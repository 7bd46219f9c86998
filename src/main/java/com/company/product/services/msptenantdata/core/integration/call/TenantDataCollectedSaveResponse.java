package com.company.product.services.msptenantdata.core.integration.call;

import lombok.Getter;

/**
 * The outcome of saving data collected from a tenant: how many items were saved, or the failure.
 */
@Getter
public class TenantDataCollectedSaveResponse {

    private final boolean failed;
    private final int savedCount;
    private final String failedReason;
    private final Throwable throwable;

    private TenantDataCollectedSaveResponse(boolean failed, int savedCount, Throwable throwable) {
        this.failed = failed;
        this.savedCount = savedCount;
        this.throwable = throwable;
        this.failedReason = throwable != null ? String.valueOf(throwable.getMessage()) : null;
    }

    public static TenantDataCollectedSaveResponse succeed() {
        return new TenantDataCollectedSaveResponse(false, 0, null);
    }

    public static TenantDataCollectedSaveResponse succeed(int savedCount) {
        return new TenantDataCollectedSaveResponse(false, savedCount, null);
    }

    public static TenantDataCollectedSaveResponse failed(Throwable throwable) {
        return new TenantDataCollectedSaveResponse(true, 0, throwable);
    }
}
