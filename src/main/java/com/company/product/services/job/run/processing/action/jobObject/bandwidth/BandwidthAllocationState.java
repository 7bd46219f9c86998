package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

/**
 * Action state holding the bandwidth allocated to a job object's data copy, in bytes per second.
 * A null limit means the copy runs unthrottled.
 */
public class BandwidthAllocationState {
    private final Long bandwidthLimit;

    public BandwidthAllocationState(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }
}
