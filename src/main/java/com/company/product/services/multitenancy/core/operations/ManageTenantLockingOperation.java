package com.company.product.services.multitenancy.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Basic operations for manage tenant locks.
 */
@Component
public class ManageTenantLockingOperation extends AbstractTenantOperation
{
	@Autowired
	protected LockService lockService;

	/**
	 * Every lock taken or claimed by this class uses this single owner.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Multitenancy service");

	/**
	 * 10 minutes
	 */
	static final long TIMEOUT_CREATE_TENANT_LOCK = TimeUnit.MINUTES.toMillis(10);

	/**
	 * Locks held by current node for tenants in creation, keyed by tenant id.
	 */
	private final Map<Long, String> creationLocks = new ConcurrentHashMap<>();

	/**
	 * Creation of new tenant should be locked as exclusive lock, so when creation starts we have to block tenant for
	 * updates.
	 */
	public String lockTenantForCreation(Tenant tenant) throws MultitenancyServiceException
	{
		try
		{
			LockResult lockResult = LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(tenant, DEFAULT_LOCK_OWNER,
					TIMEOUT_CREATE_TENANT_LOCK, false, LockingConstants.LOCK_REASON.CREATE)));
			// A later creation lock for the same tenant replaces the earlier entry.
			creationLocks.put(tenant.getId(), lockResult.getUuid());
			return lockResult.getUuid();
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Claims lock acquired for creating tenant. If lock doesn't exist (probably lock was lost by some crash or from other
	 * reason) new lock is acquired for given tenant.
	 * 
	 * @param lockUuid
	 *            lock to claim. It can be <code>null</code> if lock was lost by some crash or from other reason.
	 * @param tenant
	 *            tenant, for which lock is locked.
	 */
	public String claimCreationLock(@N String lockUuid, Tenant tenant) throws MultitenancyServiceException
	{
		try
		{
			// claim lock again or lock it unconditionally if lock doesn't exist
			// anymore
			LockResult lockResult = lockUuid == null ? null
					: lockService.claimTimedLock(lockUuid, ResourceConstants.TYPE.TENANT, tenant.getId(),
							LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.CREATE);
			if (lockResult == null)
			{
				lockResult = lockService.lock(
						LockRequest.exclusive(tenant, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.CREATE));
			}
			// The check covers both the claimed lock and the fresh one.
			LockUtils.assertLocked(lockResult);

			creationLocks.put(tenant.getId(), lockResult.getUuid());
			return lockResult.getUuid();
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Completes tenant creation lock. Should be called when tenant is created or when creation fails.
	 * 
	 * @param tenantId
	 *            id of tentant for which creation lock is completed
	 * @param lockUuid
	 *            creation lock uuid
	 */
	public void completeCreationLock(Long tenantId, String lockUuid)
	{
		// Removes the entry only if it still maps to this uuid, so a newer lock recorded for the
		// tenant stays.
		creationLocks.remove(tenantId, lockUuid);

		// Errors are only logged so callers on failure paths are not interrupted.
		try
		{
			// A false result leads to a full unlock, so the lock does not stay held.
			if (!lockService.completeClaim(lockUuid))
			{
				// complete wasn't successful - maybe claim wasn't issued for given lock - force lock released
				lockService.unlock(lockUuid);
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	/**
	 * Remove tenant creation lock. Lock is completely released.
	 */
	public void dropCreationLock(Long tenantId, String lockUuid)
	{
		creationLocks.remove(tenantId, lockUuid);
		try
		{
			lockService.unlock(lockUuid);
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	/**
	 * Returns <code>true</code> if tenant is locked for creation.
	 */
	public boolean isLockedForCreation(Tenant tenant)
	{
		LockedStatus lockedStatus = lockService.getLockedStatus(tenant);
		return lockedStatus != null && lockedStatus.isExclusive()
				&& lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.CREATE);
	}

	/**
	 * Returns ids of tenants, which are held by this node for creation.
	 */
	public Set<Long> getTenantIdsLockedForCreation()
	{
		// Entries whose lock is gone are dropped first; the returned copy does not change with
		// later map updates.
		creationLocks
				.entrySet().removeIf(
						entry -> !lockService.isLocked(entry.getValue(), ResourceConstants.TYPE.TENANT, entry.getKey()));
		return new HashSet<>(creationLocks.keySet());
	}

	/**
	 * Acquires "edit" lock on tenant. Normally we use LockService#lock, when tenant operation requires tenant
	 * information and saving data related to tenant.
	 * 
	 * @return returned string is lock identification - it should be used in calls to {@link #completeEditLock(String)},
	 *         {@link #isLocked(String, Long)} or other methods related to edit locking.
	 * @throws MultitenancyServiceException
	 *             when lock cannot be acquired
	 */
	public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException
	{
		try
		{
			// Edit locks time out after 15000 ms, i.e. 15 seconds; long tasks must refresh within
			// that window.
			LockResult lockResult = lockService.lock(LockRequest.exclusive(tenant, DEFAULT_LOCK_OWNER, 15000L, false,
					LockingConstants.LOCK_REASON.EDIT));
			if (lockResult.notGranted())
			{
				// This exception is caught below and wrapped again like any other error.
				throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cant.lock",
						LockUtils.getBlockingActivity(lockResult, gr)));
			}
			return lockResult.getUuid();
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Refreshes lock represented by passed lock uuid and tenantId, so that long-running tasks don't lose their edit lock
	 * by timeout.
	 * 
	 * @return lock uuid to use for update, or <code>null</code> when lock is lost
	 * @throws MultitenancyServiceException
	 *             when refreshing fails
	 */
	public String refreshExclusiveLock(String lockUuid, Long tenantId) throws MultitenancyServiceException
	{
		LockResult lockResult;
		try
		{
			lockResult = lockService.refresh(lockUuid, ResourceConstants.TYPE.TENANT, tenantId,
					LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT, 15000L, null);
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
		// A null result and a refused refresh both mean the lock is lost: a warning is logged and
		// null returned instead of throwing.
		if (lockResult != null && lockResult.granted())
		{
			return lockResult.getUuid();
		}
		alerter.l7warn("services.mt.tenant.edit.lock.lost", tenantId);
		return null;
	}

	/**
	 * Claims lock prepared for tenant edit.
	 * 
	 * @param tenantId
	 *            id of locked tenant
	 * @return <code>true</code> when operation is ok, <code>false</code> when lock doesn't exist and it can't be claimed
	 */
	public boolean claimEditLock(String lockUuid, Long tenantId) throws MultitenancyServiceException
	{
		LockResult lockResult;
		try
		{
			lockResult = lockService.claimTimedLock(lockUuid, ResourceConstants.TYPE.TENANT, tenantId,
					LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT);
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
		// A null result means the lock no longer exists and gives false, while a refused claim
		// throws.
		if (lockResult == null)
		{
			alerter.l7warn("services.mt.tenant.edit.lock.lost", tenantId);
			return false;
		}
		if (lockResult.notGranted())
		{
			throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cant.lock",
					LockUtils.getBlockingActivity(lockResult, gr)));
		}
		return true;
	}

	/**
	 * Releases claim on edit lock. Doesn't complete claim and relock. Lock isn't completely released after calling this,
	 * so it can be claimed again. See {@link LockService#releaseClaim(String)}.
	 * <p>
	 * Should be called when edit lock was claimed and needs to be left "locked" when some exception is occurred later.
	 */
	public void releaseEditLock(String lockUuid)
	{
		try
		{
			lockService.releaseClaim(lockUuid);
		}
		catch (Throwable t)
		{
			alerter.error(t);
		}
	}

	/**
	 * Completes previously claimed lock on tenant editing.
	 */
	public void completeEditLock(String lockUuid) throws MultitenancyServiceException
	{
		try
		{
			// Unlike completing a creation lock, a false result is not followed by an unlock here.
			lockService.completeClaim(lockUuid);
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Releases lock made on tenant (creation lock or edit lock). Used for cases, when lock needs to be dropped
	 * completely, e.g. when some exception occurred.
	 */
	public void dropLock(String lockUuid) throws MultitenancyServiceException
	{
		try
		{
			lockService.unlock(lockUuid);
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}

	public boolean isLocked(String lockUuid, Long tenantId) throws MultitenancyServiceException
	{
		try
		{
			return lockService.isLocked(lockUuid, ResourceConstants.TYPE.TENANT, tenantId);
		}
		catch (Throwable t)
		{
			throw new MultitenancyServiceException(t);
		}
	}
}
