/*
 * Reads and takes locks on the tenant-side copy of a federated repository member as seen from the
 * master tenant. getReference turns a member into its tenant UUID and master-side vid. The lock
 * methods then switch into that tenant as the system user and look up the repository by that vid.
 * getLockInfo merges the tenant lock into the master's LockedStatus. lockForRemoval takes
 * exclusive tenant locks and returns them in a RemovalLocks, which the caller must close to
 * release them.
 */
package com.company.product.services.backup.core;

import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.repository.dao.BackupRepositoryDao;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FederatedMemberTenantLockService
{
	@Autowired
	GenericResolver gr;
	@Autowired
	LockService lockService;
	@Autowired
	BackupRepositoryDao repositoryDao;

	/**
	 * True only when multitenancy is on, the code runs in the master tenant, and the member is a
	 * federated member that is neither an FI job repository nor a member of one.
	 */
	public static boolean isMasterMember(BackupRepository member)
	{
		return MultitenancyInfoService.isMultitenancyModeEnabled()
			&& MultitenancyInfoService.isMasterTenant()
			&& member.isFederatedRepositoryMember()
			&& !member.isFiJobRepositoryMember()
			&& !member.isFiJobRepository();
	}

	public LockedStatus getLockedStatus(BackupRepository member, LockedStatus masterStatus) throws Exception
	{
		return getLockInfo(member, masterStatus).status();
	}

	/**
	 * Returns masterStatus unchanged, with no activity or initiator, when the member has no
	 * reference, the tenant has no matching repository, or the tenant lock is neither shared nor
	 * exclusive.
	 */
	public MemberLockInfo getLockInfo(BackupRepository member, LockedStatus masterStatus) throws Exception
	{
		var reference = getReference(member);
		if (reference == null)
			return new MemberLockInfo(masterStatus, null, null);

		var lockInfo = (TenantMemberLockInfo) new RunAsClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				try
				{
					return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure()
					{
						@Override
						public <T> T execute()
						{
							// A null id means the tenant holds no repository for this vid, so the
							// outer code falls back to the master status.
							var id = repositoryDao.getIdByMasterTenantVid(reference.masterVid());
							if (id == null)
								return null;

							var status = lockService.getLockedStatus(TYPE.BACKUP_REPOSITORY, id);
							var result = lockService.getLockedResult(TYPE.BACKUP_REPOSITORY, id);
							var owner = result == null ? null : result.getOwner();
							// The activity key is built only when the lock owner has a name, from
							// an empty lock list plus the owner and its reason.
							var activity = owner == null || owner.getName() == null ? null : LockUtils
								.getBlockingActivityKey(
									new LockContainer(
										List.of(),
										new BlockingLockInfo(owner, result.getLockReason())),
									null)
								.toString();
							return (T) new TenantMemberLockInfo(status, activity,
								owner == null ? null : owner.getUserId());
						}
					});
				}
				catch (Exception e)
				{
					// Interruptions pass through unwrapped so cancellation still reaches the
					// caller; any other failure becomes TenantLockReadException, so callers can
					// tell a failed tenant read apart from other errors.
					if (Thread.currentThread().isInterrupted()
						|| ExceptionUtils.indexOfType(e, InterruptedException.class) >= 0)
						throw e;
					throw new TenantLockReadException(e);
				}
			}
		}.runAsSystem(reference.tenantUuid());
		if (lockInfo == null)
			return new MemberLockInfo(masterStatus, null, null);

		var tenantStatus = lockInfo.status();
		if (!tenantStatus.isShared() && !tenantStatus.isExclusive())
			return new MemberLockInfo(masterStatus, null, null);

		// Insertion order keeps the master's reasons and owners first and drops duplicates from
		// the tenant side.
		var reasons = new LinkedHashSet<>(masterStatus.getLockReasons());
		reasons.addAll(tenantStatus.getLockReasons());
		var owners = new LinkedHashSet<>(masterStatus.getLockOwners());
		owners.addAll(tenantStatus.getLockOwners());
		// Activity and initiator are reported only when the master itself is unlocked. For
		// example, if the master is unlocked and the tenant copy is held exclusively by user 5,
		// the result is exclusive and names user 5. If that user's name resolves to null, the
		// activity is dropped too.
		var initiator = masterStatus.isShared() || masterStatus.isExclusive() || lockInfo.activity() == null
			? null
			: resolveInitiator(lockInfo.userId());
		return new MemberLockInfo(
			new LockedStatus(
				masterStatus.isShared() || tenantStatus.isShared(),
				masterStatus.isExclusive() || tenantStatus.isExclusive(),
				reasons,
				owners),
			initiator == null ? null : lockInfo.activity(),
			initiator);
	}

	public record MemberLockInfo(LockedStatus status, String activity, String initiator)
	{
	}

	record TenantMemberLockInfo(LockedStatus status, String activity, Long userId)
	{
	}

	/**
	 * System and anonymous ids map to localized labels; any other id maps to the User's name, or
	 * null when no such user exists.
	 */
	private String resolveInitiator(Long userId) throws Exception
	{
		if (userId == null)
			return null;
		return (String) gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute()
			{
				if (AuthenticationInfoService.isSystemUser(userId))
					return (T) Lang.get("common.default.user.system");

				if (AuthenticationInfoService.isAnonymousUser(userId))
					return (T) Lang.get("common.default.user.anonymous");
				var user = gr.get(User.class, userId);
				return user == null ? null : (T) user.getName();
			}
		});
	}

	/**
	 * Each lock is exclusive with a zero retry policy, so contention fails at once instead of
	 * waiting. Members without a reference are skipped. On any failure, every lock taken so far is
	 * released before the error is rethrown.
	 */
	public RemovalLocks lockForRemoval(
		Collection<BackupRepository> members,
		LockOwner owner,
		LOCK_REASON reason)
		throws Exception
	{
		var result = new RemovalLocks();
		try
		{
			for (var member : members)
			{
				var reference = getReference(member);
				if (reference == null)
					continue; // not a master tenant master member, or it's disabled so do not try the lock

				var lock = (LockContainer) new RunAsClosure()
				{
					@Override
					public <T> T execute() throws Exception
					{
						// Unlike getLockInfo, a missing tenant member here is an error rather than
						// a fallback.
						var id = getTenantMemberId(reference.masterVid());
						if (id == null)
							throw new LockServiceException(Lang.toKey("common.error.item.not.found"));
						var container = lockService.lock(
							List.of(LockRequest.exclusive(TYPE.BACKUP_REPOSITORY, id, owner, true, reason)),
							LockRetryPolicy.ZERO);
						try
						{
							// If the lock was not granted or the mapping changed, the catch below
							// releases the container, so a partly acquired lock is not left
							// behind.
							LockUtils.assertLocked(container);

							// Re-check that the master member still maps to the same tenant member once locked
							if (!id.equals(getTenantMemberId(reference.masterVid())))
								throw new LockServiceException(Lang.toKey("common.error.item.not.found"));
							return (T) container;
						}
						catch (Exception | Error e)
						{
							try
							{
								lockService.unlock(container);
							}
							catch (Exception | Error suppressed)
							{
								// Throwable.addSuppressed rejects the exception itself, so the
								// same instance is never added to itself.
								if (e != suppressed)
									e.addSuppressed(suppressed);
							}
							throw e;
						}
					}
				}.runAsSystem(reference.tenantUuid());
				if (lock != null)
					result.add(reference.tenantUuid(), lock);
			}
			return result;
		}
		catch (Exception | Error e)
		{
			try
			{
				// Releases the tenant locks already collected, so a failure partway through leaves
				// none held.
				result.close();
			}
			catch (Exception | Error suppressed)
			{
				if (e != suppressed)
					e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

	/**
	 * Returns null for non-master members and for tenants that are missing, have no state info, or
	 * are not explicitly enabled. A member that can no longer be reattached raises a not-found
	 * error.
	 */
	private MemberReference getReference(BackupRepository member) throws Exception
	{
		if (!isMasterMember(member))
			return null;
		return (MemberReference) gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute() throws LockServiceException
			{
				var current = gr.reattach(member);
				if (current == null)
					throw new LockServiceException(Lang.toKey("common.error.item.not.found"));
				var tenant = current.getTenant();
				if (tenant == null
					|| tenant.getStateInfo() == null
					|| !Boolean.TRUE.equals(tenant.getStateInfo().getEnabled()))
					return null;
				return (T) new MemberReference(tenant.getUuid(), InventoryTypeService.toVid(current));
			}
		});
	}

	/**
	 * Runs in a new read transaction. lockForRemoval calls it before and after locking, so the
	 * second read reflects changes committed in between.
	 */
	private Long getTenantMemberId(String masterVid) throws Exception
	{
		return (Long) gr.readAndReturnInNew(new ExecuteAndReturnClosure()
		{
			@Override
			public <T> T execute()
			{
				return (T) repositoryDao.getIdByMasterTenantVid(masterVid);
			}
		});
	}

	/**
	 * Wraps a non-interrupt failure while reading a tenant's lock state.
	 */
	public static final class TenantLockReadException extends Exception
	{
		TenantLockReadException(Exception cause)
		{
			super(cause);
		}
	}

	/**
	 * Keeps locks in acquisition order together with their tenant UUID. The thread that creates it
	 * is recorded as its owner.
	 */
	public final class RemovalLocks implements AutoCloseable
	{
		private final List<TenantLock> acquired = new ArrayList<>();
		private final Thread ownerThread = Thread.currentThread();

		private void add(String tenantUuid, LockContainer container)
		{
			acquired.add(new TenantLock(tenantUuid, container));
		}

		public boolean hasLocks()
		{
			return !acquired.isEmpty();
		}

		public boolean holdsExclusiveLockFor(BackupRepository localMember)
		{
			// Any thread other than the creating one always gets false.
			if (Thread.currentThread() != ownerThread)
				return false;

			// Only locks taken in the current tenant count. A match must be a granted writer lock
			// on this repository id that the lock service still reports as held under that lock's
			// UUID.
			var tenantUuid = MultitenancyInfoService.getTenantIdentifier();
			return acquired.stream()
				.filter(lock -> lock.tenantUuid().equals(tenantUuid))
				.flatMap(lock -> lock.container().getLocks().stream())
				.anyMatch(lock -> lock.granted()
					&& lock.isWriterLock()
					&& lock.getType() == TYPE.BACKUP_REPOSITORY
					&& lock.getId().equals(localMember.getId())
					&& lockService.isLocked(lock.getUuid(), TYPE.BACKUP_REPOSITORY, localMember.getId()));
		}

		@Override
		public void close() throws Exception
		{
			Throwable firstError = null;
			// Releases in reverse order. Each lock that unlocks cleanly is removed, so a later
			// close retries only the ones that failed. The first error is thrown, with later ones
			// attached as suppressed.
			for (int i = acquired.size() - 1; i >= 0; i--)
			{
				var lock = acquired.get(i);
				try
				{
					new RunAsClosure()
					{
						@Override
						public <T> T execute()
						{
							lockService.unlock(lock.container());
							return null;
						}
					}.runAsSystem(lock.tenantUuid());
					acquired.remove(i);
				}
				catch (Exception | Error e)
				{
					if (firstError == null)
						firstError = e;
					else if (firstError != e)
						firstError.addSuppressed(e);
				}
			}
			// Rethrows the first error with its original type, whether checked exception or Error.
			if (firstError instanceof Exception exception)
				throw exception;
			if (firstError instanceof Error error)
				throw error;
		}
	}

	/**
	 * masterVid is the member's vid in the master tenant, used as the key for finding the tenant's
	 * repository id.
	 */
	record MemberReference(String tenantUuid, String masterVid) {}

	private record TenantLock(String tenantUuid, LockContainer container) {}
}
