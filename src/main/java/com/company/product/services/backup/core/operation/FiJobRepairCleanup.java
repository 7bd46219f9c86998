package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-bound scope that records for which member of a FI job repository the repair lock of a
 * {@link RepairSpaceReclaimRequest} is still held, so repair cleanups can check via
 * {@link #covers(Long)} whether they run under that member's repair lock.
 */
final class FiJobRepairCleanup {

    /**
     * The binding is per thread, so a scope bound on one thread never covers work handed to
     * another thread. Nested binds stack, and each Scope puts back the binding that was current
     * before it.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    /**
     * Restores, on {@link #close()}, the context that was bound before {@link FiJobRepairCleanup#bind(Long)}.
     */
    static final class Scope implements AutoCloseable {

        private final Context previous;

        private Scope(Context previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // With no earlier binding the entry is removed rather than set to null, so nothing is
            // left behind on a pooled thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * The bound member, the tenant it was bound in and a flag that is cleared once the member's
     * repair lock container is released.
     */
    private record Context(Long memberId, String tenantId, AtomicBoolean held) {

    }

    private final Map<Long, AtomicBoolean> retained;

    /**
     * The tenant is taken when the object is built. covers() compares it with the tenant current
     * at call time, so a thread that has switched tenant is not covered.
     */
    private final String tenantId = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();

    FiJobRepairCleanup(RepairSpaceReclaimRequest request) {
        Map<Long, AtomicBoolean> active = new LinkedHashMap<>();
        if (request != null && request.isFiJobRepository()) {
            for (Map.Entry<Long, LockContainer> entry : request.getMemberRepairLocks()
                .entrySet()) {
                LockContainer lease = entry.getValue();
                // Only containers that hold at least one lock and were granted are kept. Members
                // without such a container can never be covered.
                if (lease != null && !lease.getLocks()
                    .isEmpty() && !lease.notGranted()) {
                    // flipped when the container is actually released
                    AtomicBoolean held = new AtomicBoolean(true);
                    // After the container is unlocked, covers() turns false for that member even
                    // while the thread binding is still in place.
                    lease.addAfterUnlockHook(() -> held.set(false));
                    active.put(entry.getKey(), held);
                }
            }
        }
        // Map.copyOf gives an immutable map and throws NullPointerException on a null key or
        // value. A null member id here would fail construction.
        this.retained = Map.copyOf(active);
    }

    /**
     * Binds the calling thread to {@code memberId} if that member's repair lock is still held,
     * otherwise clears the binding. The returned scope restores the previous binding.
     */
    Scope bind(Long memberId) {
        Context previous = CURRENT.get();
        AtomicBoolean held = retained.get(memberId);
        if (held != null && held.get()) {
            CURRENT.set(new Context(memberId, tenantId, held));
        } else {
            // An unknown or released member clears the binding instead of inheriting an outer one.
            // The returned Scope still restores that outer binding.
            CURRENT.remove();
        }
        return new Scope(previous);
    }

    /**
     * Whether the calling thread is bound to {@code memberId} in the current tenant and that
     * member's repair lock is still held.
     */
    static boolean covers(Long memberId) {
        Context context = CURRENT.get();
        // held is read on every call, so a release between bind() and covers() is seen.
        return context != null && context.held.get() && Objects.equals(context.memberId, memberId)
            && Objects.equals(context.tenantId, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
    }
}
