package com.company.product.services.job.run.processing.service.federated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.job.run.processing.service.federated.FederatedReservationLock.Key;
import com.company.product.services.job.run.processing.service.federated.FederatedReservationLock.Lease;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

/**
 * Jobs reserving space on one federated repository of one tenant take turns; other repositories do not wait.
 */
class FederatedReservationLockTest {

    /** A thread of its own for each waiter: the common pool, which the running product shares, may have no free worker. */
    private static final Executor THREADS = Executors.newCachedThreadPool();

    @Test
    void oneKeyIsHeldByOneJobAtATime() throws Exception {
        Key key = new Key("t1", 1L);
        AtomicBoolean secondHolds = new AtomicBoolean();
        CompletableFuture<Void> second;
        try (Lease first = FederatedReservationLock.acquire(key)) {
            second = CompletableFuture.runAsync(() -> {
                try (Lease lease = FederatedReservationLock.acquireForCleanup(new Key("t1", 1L))) {
                    secondHolds.set(true);
                }
            }, THREADS);
            CompletableFuture.runAsync(() -> FederatedReservationLock.acquireForCleanup(new Key("t2", 1L)).close(), THREADS)
                    .get(5, TimeUnit.SECONDS);
            Thread.sleep(200);
            assertFalse(secondHolds.get(), "the same key waits");
            first.close();
        }
        second.get(5, TimeUnit.SECONDS);
        assertTrue(secondHolds.get());
    }

    @Test
    void anInterruptedWaitGivesUpWithoutTakingTheKey() throws Exception {
        Key key = new Key("t1", 2L);
        try (Lease held = FederatedReservationLock.acquire(key)) {
            CompletableFuture<String> waiter = new CompletableFuture<>();
            Thread thread = new Thread(() -> {
                try {
                    FederatedReservationLock.acquire(key).close();
                    waiter.complete("acquired");
                } catch (InterruptedException e) {
                    waiter.complete("interrupted");
                }
            });
            thread.start();
            Thread.sleep(100);
            thread.interrupt();
            assertEquals("interrupted", waiter.get(5, TimeUnit.SECONDS));
        }
        CompletableFuture.runAsync(() -> FederatedReservationLock.acquireForCleanup(key).close(), THREADS).get(5, TimeUnit.SECONDS);
    }
}
