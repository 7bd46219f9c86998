package com.company.product.services.util.lock;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.Collection;
import java.util.List;

public interface LockService {
    /**
     * These are the two lock modes. isLockedShared and isLockedExclusive each test one mode.
     */
    public enum LOCK_TYPE {
        SHARED,
        EXCLUSIVE,
    }

    /**
     * Interface fields are implicitly public static final, so the explicit modifiers add nothing.
     */
    public static final int DEFAULT_RETRY_DELAY = 2000;
    public static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * A single request returns a LockResult. The list form returns a LockContainer, which is
     * released through unlock(LockContainer).
     */
    LockResult lock(LockRequest lockRequest);
    LockContainer lock(List<LockRequest> locks, @N LockRetryPolicy retryPolicy);

    LockResult lock(HasTypeId objectType, Long objectId, LOCK_TYPE lockType, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, @N Long lockTimeout);
    LockResult lock(Identifiable backupObject, LOCK_TYPE lockType, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, @N Long lockTimeout);
    LockResult lock(Identifiable backupObject, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason);
    LockContainer lock(HasTypeId objectType, Collection<Long> objectIds, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason);
    LockResult lock(HasTypeId objectType, Long objectId, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason);

    boolean isLocked(HasTypeId objectType, Long objectId);
    List<? extends Identifiable> isLocked(List<? extends Identifiable> unlockedObjects);
    boolean isLocked(Identifiable backupObject);
    boolean isLocked(String lockUuid, HasTypeId objectType, Long objectId);
    boolean isLockedShared(HasTypeId objectType, Long objectId);
    boolean isLockedShared(Identifiable backupObject);
    boolean isLockedExclusive(HasTypeId objectType, Long objectId);
    boolean isLockedExclusive(Identifiable backupObject);
    LockedStatus getLockedStatus(HasTypeId objectType, Long objectId);
    LockedStatus getLockedStatus(Identifiable backupObject);

    LockStatusWithParent getLockedStatusWithParent(Identifiable backupObject, Identifiable parent);

    /** Extends the timer of an already existent lock. */
    LockResult refresh(String uuid, HasTypeId objectType, Long objectId, LOCK_TYPE lockType, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, @N Long timeout, @N LockRetryPolicy retryPolicy);

    /** Replaces this lock if it already exists, if not acquires a new lock. */
    LockResult replaceTimedLock(@N String uuid, HasTypeId objectType, Long objectId, LOCK_TYPE lockType, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason);

    /**
     * Creates a transient claim for a locked object. The claim is not released any way but caller itself.
     *
     * If a lock exist, the claim uuid is returned. Otherwise, if the given locked object in this method is a superClass then in this case super object
     * must be locked.
     *
     * @param uuid if provided, the request must have the same uuid of the claim.
     */
    LockResult claimTimedLock(@N String uuid, HasTypeId objectType, Long objectId, LOCK_TYPE lockType, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason);

    /** Releases the claim before its completed mode */
    void releaseClaim(@N String claimUuid);

    /**
     * This ends a claim made by claimTimedLock. releaseClaim is the other way out, and per the
     * interface comment only the caller ends a claim.
     */
    boolean completeClaim(@N String claimUuid);

    /**
     * Each lock result shape has a matching unlock overload. unlockByUuid and unlock(String)
     * release by uuid alone.
     */
    void unlock(LockResult lockResult);
    void unlock(LockContainer lockResult);
    void unlock(Collection<LockResult> lockResult);
    void unlockByUuid(Collection<String> uuids);
    void unlock(String uuid);
    LockResult getLockedResult(Identifiable object);
    LockResult getLockedResult(HasTypeId objectType, Long objectId);

    /**
     * This pairs the parent's lock with the child's status, as returned by
     * getLockedStatusWithParent.
     */
    public record LockStatusWithParent(LockResult parentLock, LockedStatus objectStatus) {

    }
}
