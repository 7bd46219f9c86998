package com.company.product.services.util.lock.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

/**
 * One object to lock: its type and id, shared or exclusive, for whom and why, with an optional
 * timeout (ms), retry policy and thread binding. An object named by a string (a lock target such
 * as "fiJobRepositoryRepair:7") is locked under the UNKNOWN type, with an id that stays the same
 * for that string while the server runs.
 */
@Getter
public class LockRequest {

    private static final Map<String, Long> NAMED_TARGET_IDS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_NAMED_TARGET_ID = new AtomicLong(1);

    private final HasTypeId type;
    private final Long id;
    private final LockService.LOCK_TYPE lockType;
    private final LockOwner owner;
    private final Long expires;
    private final LockRetryPolicy retryPolicy;
    private final boolean bindToThread;
    private final LockingConstants.LOCK_REASON lockReason;
    private final boolean silent;

    private LockRequest(HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, Long expires, LockRetryPolicy retryPolicy, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean silent) {
        this.type = type;
        this.id = id;
        this.lockType = lockType;
        this.owner = owner;
        this.expires = expires;
        this.retryPolicy = retryPolicy;
        this.bindToThread = bindToThread;
        this.lockReason = lockReason;
        this.silent = silent;
    }

    private static HasTypeId typeOf(Identifiable object) {
        return InventoryTypeService.getTypeInfoFromInstance(object).getType();
    }

    private static Long namedTargetId(String target) {
        return NAMED_TARGET_IDS.computeIfAbsent(target, t -> NEXT_NAMED_TARGET_ID.getAndIncrement());
    }

    private static LockRequest create(LockService.LOCK_TYPE lockType, HasTypeId type, Long id, LockOwner owner, Long expires, LockRetryPolicy retryPolicy, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean silent) {
        return new LockRequest(type, id, lockType, owner, expires, retryPolicy, bindToThread, lockReason, silent);
    }

    private static LockRequest create(LockService.LOCK_TYPE lockType, Identifiable object, LockOwner owner, Long expires, LockRetryPolicy retryPolicy, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean silent) {
        return create(lockType, typeOf(object), object.getId(), owner, expires, retryPolicy, bindToThread, lockReason, silent);
    }

    private static LockRequest create(LockService.LOCK_TYPE lockType, String target, LockOwner owner, Long expires, LockRetryPolicy retryPolicy, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(lockType, ResourceConstants.TYPE.UNKNOWN, namedTargetId(target), owner, expires, retryPolicy, bindToThread, lockReason, false);
    }

    private static LockRetryPolicy retry(int count, int delay) {
        return new LockRetryPolicy(count, delay, null);
    }

    // exclusive

    public static LockRequest exclusive(HasTypeId type, Long id, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, type, id, owner, null, null, bindToThread, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, object, owner, null, null, true, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, object, owner, null, null, bindToThread, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, boolean bindToThread, boolean silent, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, object, owner, null, null, bindToThread, lockReason, silent);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, boolean bindToThread, int retryCount, int retryDelay, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, object, owner, null, retry(retryCount, retryDelay), bindToThread, lockReason, false);
    }

    public static LockRequest exclusive(Identifiable object, LockOwner owner, Long expires, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, object, owner, expires, null, bindToThread, lockReason, false);
    }

    public static LockRequest exclusive(String target, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, null, null, true, lockReason);
    }

    public static LockRequest exclusive(String target, LockOwner owner, LockingConstants.LOCK_REASON lockReason, boolean bindToThread) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, null, null, bindToThread, lockReason);
    }

    public static LockRequest exclusive(String target, LockOwner owner, Integer retryCount, Integer retryDelay, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, null, retry(retryCount, retryDelay), true, lockReason);
    }

    public static LockRequest exclusive(String target, LockOwner owner, Integer retryCount, Integer retryDelay, LockingConstants.LOCK_REASON lockReason, boolean bindToThread) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, null, retry(retryCount, retryDelay), bindToThread, lockReason);
    }

    public static LockRequest exclusive(String target, LockOwner owner, Long expires, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, expires, null, true, lockReason);
    }

    public static LockRequest exclusive(String target, LockOwner owner, Long expires, LockingConstants.LOCK_REASON lockReason, boolean bindToThread) {
        return create(LockService.LOCK_TYPE.EXCLUSIVE, target, owner, expires, null, bindToThread, lockReason);
    }

    // shared

    public static LockRequest shared(HasTypeId type, Long id, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, type, id, owner, null, null, bindToThread, lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, object, owner, null, null, true, lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, object, owner, null, null, bindToThread, lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, boolean bindToThread, boolean silent, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, object, owner, null, null, bindToThread, lockReason, silent);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, boolean bindToThread, int retryCount, int retryDelay, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, object, owner, null, retry(retryCount, retryDelay), bindToThread, lockReason, false);
    }

    public static LockRequest shared(Identifiable object, LockOwner owner, Long expires, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, object, owner, expires, null, bindToThread, lockReason, false);
    }

    public static LockRequest shared(String target, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, target, owner, null, null, true, lockReason);
    }

    public static LockRequest shared(String target, LockOwner owner, LockingConstants.LOCK_REASON lockReason, boolean bindToThread) {
        return create(LockService.LOCK_TYPE.SHARED, target, owner, null, null, bindToThread, lockReason);
    }

    public static LockRequest shared(String target, LockOwner owner, Integer retryCount, Integer retryDelay, LockingConstants.LOCK_REASON lockReason) {
        return create(LockService.LOCK_TYPE.SHARED, target, owner, null, retry(retryCount, retryDelay), true, lockReason);
    }

    @Override
    public String toString() {
        return "LockRequest{" + lockType + " " + type + ":" + id + ", owner=" + owner + ", reason=" + lockReason + "}";
    }
}
