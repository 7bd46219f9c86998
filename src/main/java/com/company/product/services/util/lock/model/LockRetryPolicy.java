package com.company.product.services.util.lock.model;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;

/**
 * How often and how long apart a refused lock is tried again; a stop listener ends the retries early.
 */
@Getter
public class LockRetryPolicy {

    /**
     * One attempt, no retry.
     */
    public static final LockRetryPolicy ZERO = new LockRetryPolicy(0, 0, null);

    private final int count;
    private final int delay;
    private final StopListener stopListener;

    public LockRetryPolicy(int count, int delay, StopListener stopListener) {
        this.count = count;
        this.delay = delay;
        this.stopListener = stopListener;
    }
}
