package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

/**
 * An exclusive lock on a resource named by an identifier, handed to a plugin so it can hold the
 * resource while it works on it. The plugin takes and releases it; it is not reentrant.
 */
public abstract class AbstractExclusiveLock extends Lock {
	private final LockService lockService;
	private final LockingConstants.LOCK_REASON lockReason;
	private final LockOwner lockOwner;
	private final String lockIdentifier;

	private LockResult lockResult;

	protected AbstractExclusiveLock(LockService lockService, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner, String lockIdentifier) {
		this.lockService = lockService;
		this.lockReason = lockReason;
		this.lockOwner = lockOwner;
		this.lockIdentifier = lockIdentifier;
	}

	/**
	 * Takes the lock, waiting for it if it is held. Returns whether it was granted.
	 */
	public synchronized boolean lock() throws Exception {
		LockResult result = lockService.lock(LockRequest.exclusive(lockIdentifier, lockOwner, lockReason));
		if (result.notGranted()) {
			return false;
		}
		lockResult = result;
		return true;
	}

	/**
	 * Releases the lock if this object holds it.
	 */
	public synchronized void unlock() throws Exception {
		if (lockResult != null) {
			lockService.unlock(lockResult);
			lockResult = null;
		}
	}
}
