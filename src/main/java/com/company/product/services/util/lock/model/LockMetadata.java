package com.company.product.services.util.lock.model;

import com.company.product.utils.DatetimeUtils;

import java.util.Objects;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The server-side record of a held lock: its result, the thread it is bound to, its expiry, the
 * number of recursive holds and the thread that claimed it, if any.
 */
public class LockMetadata {

    @Getter
    private final LockResult lockResult;
    /**
     * The timeout in ms the lock was taken with; null for a lock that never expires.
     */
    private Long timeout;
    @Getter
    private DateTime expires;
    private final Long threadId;
    @Getter
    private final boolean silent;
    @Getter
    private int refCount = 1;
    private Long claimedBy;
    @Getter
    private final DateTime created = DatetimeUtils.getCurrentDatetime();

    public LockMetadata(LockResult lockResult, Long timeout, Long threadId, boolean silent) {
        this.lockResult = lockResult;
        this.timeout = timeout;
        this.threadId = threadId;
        this.silent = silent;
        refresh();
    }

    public boolean isSameThread(Long tid) {
        return threadId != null && threadId.equals(tid);
    }

    public void incRefCount() {
        refCount++;
    }

    public void decRefCount() {
        refCount--;
    }

    public boolean canBeDestroyed() {
        return refCount <= 0;
    }

    /**
     * Starts the timeout again from now.
     */
    public void refresh() {
        expires = timeout == null ? null : DatetimeUtils.getCurrentDatetime().plus(timeout);
    }

    /**
     * Turns a timed lock into one that does not expire.
     */
    public LockMetadata convertToSolid() {
        timeout = null;
        expires = null;
        return this;
    }

    public void claim(long tid) {
        claimedBy = tid;
    }

    public void unclaim() {
        claimedBy = null;
    }

    public boolean isClaimed() {
        return claimedBy != null;
    }

    public boolean isClaimedBy(long tid) {
        return claimedBy != null && claimedBy == tid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LockMetadata && Objects.equals(lockResult.getUuid(), ((LockMetadata) o).lockResult.getUuid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(lockResult.getUuid());
    }

    @Override
    public String toString() {
        return "LockMetadata{" + lockResult + ", thread=" + threadId + ", refCount=" + refCount + ", expires=" + expires
            + (claimedBy == null ? "" : ", claimedBy=" + claimedBy) + "}";
    }
}
