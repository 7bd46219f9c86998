package com.company.product.services.job.run.processing.service.transporterDetection.call;

/**
 * A selection request that names the transporters a previous run locked, so the same pair is
 * locked again.
 */
public class SelectAndLockTransportersAgainRequest extends SelectAndLockTransportersRequest {
    private Long sourceTransporterId;
    private Long targetTransporterId;

    public Long getSourceTransporterId() {
        return sourceTransporterId;
    }

    public SelectAndLockTransportersAgainRequest setSourceTransporterId(Long sourceTransporterId) {
        this.sourceTransporterId = sourceTransporterId;
        return this;
    }

    public Long getTargetTransporterId() {
        return targetTransporterId;
    }

    public SelectAndLockTransportersAgainRequest setTargetTransporterId(Long targetTransporterId) {
        this.targetTransporterId = targetTransporterId;
        return this;
    }
}
