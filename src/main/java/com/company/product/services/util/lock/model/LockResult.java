package com.company.product.services.util.lock.model;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;

import java.util.UUID;

import lombok.Getter;

/**
 * The outcome of one lock request. A granted result carries the uuid by which the lock is
 * released; a refused one carries the first lock that blocked it.
 */
@Getter
public class LockResult implements Lock {

    private final String uuid;
    private final HasTypeId type;
    private final Long id;
    private final LockService.LOCK_TYPE lockType;
    private final LockOwner owner;
    private final LockingConstants.LOCK_REASON lockReason;
    private final BlockingLockInfo firstBlockingLockInfo;
    private final boolean lockGranted;

    private LockResult(String uuid, HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, BlockingLockInfo firstBlockingLockInfo, boolean lockGranted) {
        this.uuid = uuid;
        this.type = type;
        this.id = id;
        this.lockType = lockType;
        this.owner = owner;
        this.lockReason = lockReason;
        this.firstBlockingLockInfo = firstBlockingLockInfo;
        this.lockGranted = lockGranted;
    }

    public static LockResult acceptLock(HasTypeId type, LockService.LOCK_TYPE lockType, Long id, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        return new LockResult(UUID.randomUUID().toString(), type, id, lockType, owner, lockReason, null, true);
    }

    public static LockResult rejectLock(HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, BlockingLockInfo firstBlockingLockInfo) {
        return new LockResult(null, type, id, lockType, owner, lockReason, firstBlockingLockInfo, false);
    }

    @Override
    public boolean granted() {
        return lockGranted;
    }

    public boolean notGranted() {
        return !lockGranted;
    }

    public boolean isWriterLock() {
        return lockType == LockService.LOCK_TYPE.EXCLUSIVE;
    }

    /**
     * True when this lock was taken for one of the given reasons.
     */
    public boolean isOneOf(LockingConstants.LOCK_REASON... reasons) {
        for (LockingConstants.LOCK_REASON reason : reasons) {
            if (reason == lockReason) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "LockResult{granted=" + lockGranted + ", uuid=" + uuid + ", type=" + type + ", id=" + id + ", lockType=" + lockType
            + ", owner=" + owner + ", reason=" + lockReason + (firstBlockingLockInfo == null ? "" : ", blockedBy=" + firstBlockingLockInfo) + "}";
    }
}
