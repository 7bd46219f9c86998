/*
 * Counts applied changes per thread in a concurrent map keyed by the current thread id. A thread
 * calls register first; reportApplied then adds positive counts, getAppliedCount reads the total,
 * and unregister discards it. Reports from a thread that is not registered, and counts of zero or
 * less, are dropped, and an unregistered thread reads 0.
 */
package com.company.product.services.ict.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class IctJobRunChangeTracker {

    private final Map<Long, AtomicInteger> appliedChangesByThread = new ConcurrentHashMap<>();

    public void register() {
        // Replaces any existing counter, so registering again resets the count to zero.
        appliedChangesByThread.put(Thread.currentThread().threadId(), new AtomicInteger());
    }

    public void unregister() {
        appliedChangesByThread.remove(Thread.currentThread().threadId());
    }

    public void reportApplied(int count) {
        if (count <= 0) {
            return;
        }
        AtomicInteger counter = appliedChangesByThread.get(Thread.currentThread().threadId());
        if (counter != null) {
            counter.addAndGet(count);
        }
    }

    public int getAppliedCount() {
        AtomicInteger counter = appliedChangesByThread.get(Thread.currentThread().threadId());
        return counter == null ? 0 : counter.get();
    }

}
