package com.company.product.updater;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The progress of the update run at startup, for the loading page: whether it runs, and how many
 * of its planned updates are done.
 */
public final class ProductUpdateState {

    private static volatile boolean updateInProgress;
    private static final AtomicInteger PLANNED = new AtomicInteger();
    private static final AtomicInteger PERFORMED = new AtomicInteger();

    private ProductUpdateState() {
    }

    static void start(int plannedUpdateCount) {
        PLANNED.set(Math.max(plannedUpdateCount, 1));
        PERFORMED.set(0);
        updateInProgress = true;
    }

    static void updatePerformed() {
        PERFORMED.incrementAndGet();
    }

    static void finish() {
        updateInProgress = false;
    }

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public static int getPlannedUpdateCount() {
        return PLANNED.get();
    }

    public static int getPerformedUpdateCount() {
        return PERFORMED.get();
    }
}
