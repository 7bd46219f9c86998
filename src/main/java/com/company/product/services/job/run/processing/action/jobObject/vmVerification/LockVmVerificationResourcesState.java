package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import java.util.concurrent.Semaphore;

/**
 * Job-wide limit on how many VM verifications run at the same time. A missing or non-positive
 * limit lets one verification run at a time.
 */
public class LockVmVerificationResourcesState {
    private final Semaphore semaphore;

    public LockVmVerificationResourcesState(Integer vmVerificationLimit) {
        this.semaphore = new Semaphore(vmVerificationLimit == null || vmVerificationLimit < 1 ? 1 : vmVerificationLimit, true);
    }

    /**
     * Takes a slot if one is free, without waiting.
     */
    public boolean tryAcquire() {
        return semaphore.tryAcquire();
    }

    /**
     * Waits until a slot is free and takes it.
     */
    public boolean acquire() throws InterruptedException {
        semaphore.acquire();
        return true;
    }

    public void release() {
        semaphore.release();
    }
}
