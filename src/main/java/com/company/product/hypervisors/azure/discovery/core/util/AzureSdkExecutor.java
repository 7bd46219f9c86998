package com.company.product.hypervisors.azure.discovery.core.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A dedicated executor for blocking Azure SDK calls issued while discovering an account and its subscription.
 * <p>
 * Running such calls on this executor lets the worker enforce a wall-clock deadline by simply not
 * waiting for the result (see {@link AzureCallDeadline}).
 * <p>
 * Each task runs on its own virtual thread. The executor caps the number of in-flight tasks, so that
 * calls that never finish cannot pile up without bound.
 */
final class AzureSdkExecutor extends AbstractExecutorService {

    /**
     * The number of concurrent SDK calls that may be in flight at any time per executor.
     */
    static final int MAX_IN_FLIGHT_SDK_TASKS = 16;

    /** Bounded pool for the blocking SDK calls (see {@link AzureCallDeadline}). */
    static final AzureSdkExecutor CALLS = new AzureSdkExecutor("azure-sdk-call-", MAX_IN_FLIGHT_SDK_TASKS);

    /** Bounded pool for the MSAL credential token acquisition during sign-in (see {@code AzureBlobUtils#createCredential}). */
    static final AzureSdkExecutor CREDENTIALS = new AzureSdkExecutor("azure-identity-", MAX_IN_FLIGHT_SDK_TASKS);

    /**
     * Thrown by {@link #execute(Runnable)} when the maximum amount of concurrent threads running the SDK call tasks were reached.
     * <p>
     * The rejected task is not run. {@link AzureCallDeadline} translates this into a timeout
     * (the request was never attempted).
     */
    static final class CapacityException extends RejectedExecutionException {
        CapacityException() {
            super("All Azure SDK permits are held by unfinished requests");
        }
    }

    private final int maxInFlight;
    private final Semaphore permits; // limits in-flight tasks
    private final ThreadFactory threadFactory;

    /**
     * Each instance owns its semaphore. With both static executors at 16 permits, up to 32 SDK
     * tasks can be in flight in total.
     */
    AzureSdkExecutor(final String threadNamePrefix, final int maxInFlight) {
        this.maxInFlight = maxInFlight;
        this.permits = new Semaphore(maxInFlight);
        // Threads are named with the prefix plus a counter starting at 0, for example
        // "azure-sdk-call-0".
        this.threadFactory = Thread.ofVirtual().name(threadNamePrefix, 0).factory(); // one virtual thread per task
    }

    /**
     * Runs the task on a dedicated SDK call thread, unless the maximum amount of concurrent threads running SDK tasks is already in use,
     * in which case a {@link CapacityException} is thrown.
     */
    @Override
    public void execute(final Runnable task) {
        // Non-blocking: when every permit is held the task fails at once instead of queueing.
        if (!this.permits.tryAcquire()) {
            throw new CapacityException();
        }

        try {
            // The permit returns only when the task body ends, so a call that never returns keeps
            // its permit. A cancel from AzureCallDeadline frees it only if the call reacts to the
            // interrupt.
            this.threadFactory.newThread(() -> {
                try {
                    task.run();
                } finally {
                    this.permits.release();
                }
            }).start();
        } catch (final Throwable t) {
            // Creating or starting the thread failed, so the body's finally will never run.
            // Releasing here keeps the permit count intact.
            this.permits.release();
            throw t;
        }

    }

    /**
     * Returns an estimated value of currently in-flight tasks running on a dedicated SDK call threads.
     */
    int inFlight() {
        // Reads the permits without locking, so concurrent starts and finishes can make the value
        // stale at once.
        return this.maxInFlight - this.permits.availablePermits();
    }

    /**
     * There is no queue and nothing to stop. The shared instances stay usable: isShutdown is
     * always false, and awaitTermination returns false immediately.
     */
    @Override
    public void shutdown() {
        // no-op
    }
    @Override
    public List<Runnable> shutdownNow() {
         // no-op
        return Collections.emptyList();
    }
    @Override
    public boolean isShutdown() {
        return false;
    }
    @Override
    public boolean isTerminated() {
        return false;
    }
    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) {
        return false;
    }

}
