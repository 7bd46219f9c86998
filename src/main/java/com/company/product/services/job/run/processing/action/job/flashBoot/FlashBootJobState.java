package com.company.product.services.job.run.processing.action.job.flashBoot;

/**
 * Action state of a flash boot job: whether the booted VMs are being kept running or discarded.
 */
public class FlashBootJobState {

    public enum STATE {
        RUNNING,
        DISCARDING
    }

    private final STATE state;

    public FlashBootJobState(STATE state) {
        this.state = state;
    }

    public STATE getState() {
        return state;
    }
}
