package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.services.core.progress.StopListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Ref-counted gate that pairs a before-hook "turn off" with an after-hook "turn on" for a
 * shared resource keyed by AV name and host: the first participant runs the off-hook and
 * the last participant to leave runs the on-hook.
 *
 * Per-key synchronization: hook invocations for one key run under the entry lock, so they
 * serialize and {@link #leave} of one participant never interleaves with {@link #enter} of
 * another. A failed off-hook marks the entry as <em>turn-off-failed</em>, so the next
 * participant entering retries it; the flag is reset when the last participant leaves.
 * An entry is pruned once no caller holds it any more.
 */
final class ScanHookGuard {

    /** Slice for waiting on the entry lock between stop checks. */
    private static final long WAIT_STEP_MS = 1000L;

    /**
     * running counts admitted participants. users counts pins, waiters included, so an entry is
     * never pruned while someone waits on its lock.
     */
    private static final class Entry {
        private final ReentrantLock lock = new ReentrantLock();
        private int running;
        private boolean turnOffFailed;
        // pin count, mutated only while the entries map lock is held;
        // the entry is pruned when it drops to zero
        private int users;
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * The host is trimmed and lower-cased with the ROOT locale, so spelling variants share one
     * entry. A null host maps to an empty host, and avName is used as is.
     */
    static String keyOf(String avName, String host) {
        return avName + "@" + (host == null ? "" : host.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Enter the critical region. Blocks until any earlier participant's off-hook or on-hook
     * has completed. Runs turn-off when there were no running participants or the previous
     * turn-off failed.
     *
     * @param onShared invoked with the number of OTHER running participants when this one
     * joins an already-running cycle instead of running turn-off.
     * @return whether the region was entered; false when stopped or interrupted while waiting.
     */
    boolean enter(String key, StopListener stopListener, BooleanSupplier turnOff, IntConsumer onShared) {
        // Pin before locking so the entry cannot be pruned and replaced while waiting. A second
        // entry for the same key would let two cycles run turn-off at once.
        Entry entry = pin(key);
        boolean admitted = false;
        try {
            if (!acquire(entry, stopListener)) {
                return false;
            }
            admitted = true;
            try {
                // others is the running count before this participant joins.
                final int others = entry.running++;
                // A successful retry clears the failed flag.
                if (others == 0 || entry.turnOffFailed) {
                    entry.turnOffFailed = !runSafely(turnOff);
                } else {
                    tell(onShared, others);
                }
            } finally {
                entry.lock.unlock();
            }
            return true;
        } finally {
            if (!admitted) {
                // Admitted participants keep their pin until leave releases it.
                unpin(key, entry); // not admitted: release the pin
            }
        }
    }

    /**
     * Leave the critical region. Runs turn-on when the last participant leaves.
     *
     * @param onDeferred invoked with the number of participants still running when the
     * on-hook is skipped.
     * @return true when the on-hook succeeded, was deferred, or there was no entry; false when it failed.
     */
    boolean leave(String key, BooleanSupplier turnOn, IntConsumer onDeferred) {
        final Entry entry;
        synchronized (entries) {
            entry = entries.get(key);
        }
        // A leave with no entry, meaning no matching pin, has nothing to do.
        if (entry == null) {
            return true;
        }
        boolean turnOnOk = true;
        entry.lock.lock();
        try {
            final int others = --entry.running;
            if (others == 0) {
                turnOnOk = runSafely(turnOn);
                // The flag is reset even when turn-on failed.
                entry.turnOffFailed = false; // cycle over: reset for the next cycle
            } else {
                tell(onDeferred, others);
            }
        } finally {
            entry.lock.unlock();
            unpin(key, entry);
        }
        return turnOnOk;
    }

    /** Number of entries currently held. */
    int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    /** Whether a participant is waiting on this key's entry lock. */
    boolean hasWaiters(String key) {
        final Entry entry;
        synchronized (entries) {
            entry = entries.get(key);
        }
        return entry != null && entry.lock.hasQueuedThreads();
    }

    private static boolean acquire(Entry entry, StopListener stopListener) {
        // The fast path admits without a stop check.
        if (entry.lock.tryLock()) {
            return true;
        }
        try {
            while (!isStopped(stopListener)) {
                // Waiting in 1 s slices notices a stop within about a second.
                if (entry.lock.tryLock(WAIT_STEP_MS, TimeUnit.MILLISECONDS)) {
                    // a stop may have come in while waiting: re-check before admitting
                    if (isStopped(stopListener)) {
                        entry.lock.unlock();
                        return false;
                    }
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean isStopped(StopListener stopListener) {
        try {
            return stopListener != null && stopListener.isStopped();
        } catch (Throwable t) {
            return false; // a faulty stop listener must not cancel the hook wait
        }
    }

    /** Hooks report failure by returning false; a throwing hook counts as failed and must not wedge the gate. */
    private static boolean runSafely(BooleanSupplier hook) {
        try {
            return hook.getAsBoolean();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Observer callbacks run under the entry lock and must not be able to wedge the gate. */
    private static void tell(IntConsumer consumer, int value) {
        try {
            consumer.accept(value);
        } catch (Throwable ignored) {
        }
    }

    private Entry pin(String key) {
        synchronized (entries) {
            final Entry entry = entries.computeIfAbsent(key, k -> new Entry());
            entry.users++;
            return entry;
        }
    }

    private void unpin(String key, Entry entry) {
        synchronized (entries) {
            if (--entry.users == 0) {
                // The two-argument remove deletes only this exact entry, never a newer one under
                // the same key.
                entries.remove(key, entry);
            }
        }
    }
}
