package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tracks, per tenant, the jobs waiting for a source tape cartridge.
 *
 * Each waiter keeps its priority and the order in which it joined, so the
 * next job to receive a freed cartridge can be determined.
 */
@Service
public class SourceCartridgeWaitQueue {
    private final TenantLocal<Map<Long, Map<Long, Waiter>>> waiters = new TenantLocal<Map<Long, Map<Long, Waiter>>>() {
        @Override
        protected Map<Long, Map<Long, Waiter>> initialValue() {
            return new HashMap<>();
        }
    };

    private long sequence;

    @Autowired
    private LicensingService licensingService;

    public synchronized void join(long cartridgeId, long jobId, Integer priority) {
        // A job that joins again keeps its first priority and sequence, so calling join again
        // never moves it back in the queue.
        this.waiters.get().computeIfAbsent(cartridgeId, id -> new HashMap<>())
                .computeIfAbsent(jobId, id -> new Waiter(toPriority(priority), ++ this.sequence));
    }

    public synchronized void leave(long jobId) {
        // Removes the job from every cartridge of the current tenant and drops cartridges left
        // with no waiters, so hasWaiterAhead treats them as free.
        this.waiters.get().values().removeIf(cartridgeWaiters -> {
            cartridgeWaiters.remove(jobId);
            return cartridgeWaiters.isEmpty();
        });
    }

    /**
     * Determines whether another waiter should receive a freed cartridge first.
     *
     * FIFO remains the baseline behaviour. Priority is considered only when the
     * feature is licensed and the two jobs have different priorities; the waiter
     * with the lower priority value then goes first.
     */
    public synchronized boolean hasWaiterAhead(long cartridgeId, long jobId, Integer priority) {
        Map<Long, Waiter> cartridgeWaiters = this.waiters.get().get(cartridgeId);
        if (cartridgeWaiters == null) {
            return false;
        }

        boolean usePriority = this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRIORITY, false);
        Waiter self = cartridgeWaiters.get(jobId);
        int ownPriority = self != null ? self.priority : toPriority(priority);
        // A job that never joined gets Long.MAX_VALUE, so every waiter that has joined counts as
        // ahead of it when priorities match.
        long ownSequence = self != null ? self.sequence : Long.MAX_VALUE;

        for (Map.Entry<Long, Waiter> entry : cartridgeWaiters.entrySet()) {
            if (entry.getKey() == jobId) {
                continue;
            }

            Waiter other = entry.getValue();
            // When priorities differ, join order is ignored. For example, own priority 5 with
            // sequence 1 against another waiter with priority 2 and sequence 9 means the other
            // waiter goes first.
            if (usePriority && other.priority != ownPriority) {
                if (other.priority < ownPriority) {
                    return true;
                }
                continue;
            }

            if (other.sequence < ownSequence) {
                return true;
            }
        }

        return false;
    }

    private static int toPriority(Integer priority) {
        return priority == null ? 0 : priority;
    }

    private static final class Waiter {
        private final int priority;
        private final long sequence;

        private Waiter(int priority, long sequence) {
            this.priority = priority;
            this.sequence = sequence;
        }
    }
}
