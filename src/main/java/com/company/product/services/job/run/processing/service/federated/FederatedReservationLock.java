package com.company.product.services.job.run.processing.service.federated;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ref-counted mutexes keyed by a reservation Key. Callers acquire a Lease via acquire(key)
 * (interruptible) or acquireForCleanup(key) (non-interruptible), do their work, and close the lease.
 * The per-key gate is removed from the internal map when its last user releases it, so the map only
 * holds keys that are currently in use.
 */
public final class FederatedReservationLock {

    public record Key(String tenantId, Long repositoryId) {
    }

    /**
     * users counts both holders and waiters and is guarded by the GATES monitor. The lock
     * serializes the leased work.
     */
    private static final class Gate {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }

    /**
     * A plain HashMap is used; every access goes through synchronized (GATES).
     */
    private static final Map<Key, Gate> GATES = new HashMap<>();

    private FederatedReservationLock() {
    }

    /**
     * Interruptible acquire that throws InterruptedException. The registry refcount is released
     * even when the lock wait is interrupted.
     */
    public static Lease acquire(final Key key) throws InterruptedException {
        // Retaining before waiting keeps the gate in the map while this thread is blocked on it.
        final Gate gate = retain(key);
        try {
            gate.lock.lockInterruptibly();
            return new Lease(key, gate);
        } catch (final InterruptedException e) {
            // An interrupted wait gives its reference count back, or the gate would never be
            // removed.
            release(key, gate);
            throw e;
        }
    }

    /**
     * Non-interruptible acquire for cleanup paths that must not abort on interruption.
     */
    public static Lease acquireForCleanup(final Key key) {
        final Gate gate = retain(key);
        gate.lock.lock();
        return new Lease(key, gate);
    }

    private static Gate retain(final Key key) {
        final Gate gate;
        synchronized (GATES) {
            gate = GATES.computeIfAbsent(key, ignored -> new Gate());
            gate.users++;
        }
        return gate;
    }

    private static void release(final Key key, final Gate gate) {
        synchronized (GATES) {
            if (--gate.users == 0) {
                // The two-argument remove deletes only this gate instance, never a newer one for
                // the same key.
                GATES.remove(key, gate);
            }
        }
    }

    public static final class Lease implements AutoCloseable {
        private final Key key;
        private final Gate gate;
        private boolean closed;

        private Lease(final Key key, final Gate gate) {
            this.key = key;
            this.gate = gate;
        }

        @Override
        public void close() {
            // Closing twice is harmless. The lease must be closed on the acquiring thread, because
            // ReentrantLock.unlock from another thread throws IllegalMonitorStateException.
            if (!closed) {
                closed = true;
                gate.lock.unlock();
                release(key, gate);
            }
        }
    }
}
