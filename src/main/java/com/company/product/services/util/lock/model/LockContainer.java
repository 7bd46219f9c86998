package com.company.product.services.util.lock.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The locks taken together by one request for several objects. All or none are granted; when
 * refused, the first blocking lock tells why. Hooks added here run once the container is unlocked.
 */
public class LockContainer implements Lock {

    @Getter
    private final List<LockResult> locks;
    @Getter
    private final BlockingLockInfo firstBlockingLockInfo;
    private final List<Runnable> afterUnlockHooks = new ArrayList<>();
    /**
     * Set on a merge that took in a refused container.
     */
    private boolean refused;

    public LockContainer(List<LockResult> locks, BlockingLockInfo firstBlockingLockInfo) {
        this.locks = new ArrayList<>(locks);
        this.firstBlockingLockInfo = firstBlockingLockInfo;
    }

    /**
     * Joins the granted locks and the unlock hooks of the given containers into one. The first
     * blocking lock found among them is kept, so a refusal in any part refuses the whole.
     */
    public static LockContainer mergeSuccessfulLocks(LockContainer... containers) {
        List<LockResult> merged = new ArrayList<>();
        BlockingLockInfo blockingLockInfo = null;
        List<Runnable> hooks = new ArrayList<>();
        for (LockContainer container : containers) {
            if (container == null) {
                continue;
            }
            for (LockResult lock : container.locks) {
                if (lock != null && lock.granted()) {
                    merged.add(lock);
                }
            }
            if (blockingLockInfo == null) {
                blockingLockInfo = container.firstBlockingLockInfo;
            }
            hooks.addAll(container.afterUnlockHooks);
        }
        LockContainer result = new LockContainer(merged, blockingLockInfo);
        result.afterUnlockHooks.addAll(hooks);
        for (LockContainer container : containers) {
            if (container != null && !container.areAllGranted()) {
                result.refused = true;
            }
        }
        return result;
    }

    public void add(LockResult lock) {
        locks.add(lock);
    }

    public boolean areAllGranted() {
        if (refused || firstBlockingLockInfo != null) {
            return false;
        }
        for (LockResult lock : locks) {
            if (lock == null || lock.notGranted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean granted() {
        return areAllGranted();
    }

    public boolean notGranted() {
        return !areAllGranted();
    }

    public void addAfterUnlockHook(Runnable hook) {
        afterUnlockHooks.add(hook);
    }

    /**
     * Runs each hook once, in the order added; a failing hook does not stop the others.
     */
    public void runAfterUnlockHooks() {
        List<Runnable> hooks = new ArrayList<>(afterUnlockHooks);
        afterUnlockHooks.clear();
        RuntimeException failure = null;
        for (Runnable hook : hooks) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public String toString() {
        return "LockContainer{granted=" + areAllGranted() + ", locks=" + locks + (firstBlockingLockInfo == null ? "" : ", blockedBy=" + firstBlockingLockInfo) + "}";
    }
}
