/*
 * Keeps a first-in, first-out queue of cartridge operations for each tenant and library, and takes
 * the device locks (library, changer, drives, slots, cartridges) that those operations need. A
 * caller registers a cartridge's VID in its library's queue, polls until that VID heads the queue,
 * then findAndLockResourcesForOperation locks the library shared, locks the source container and,
 * if needed, a drive, and takes the entry out of the queue. Queues live in a TenantLocal map keyed
 * by library id. Where monitors nest, the queue is always taken before its entry. Locking paths
 * release whatever they acquired before rethrowing.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryChangerBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring's default singleton scope means one instance serves every tenant; the per-tenant queue
 * state is held only in tenantLocal.
 */
@Service
public class TapeLibraryOperationService {

	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private LockService lockService;
	@Autowired
	private TapeLibraryService tapeLibraryService;
	@Autowired
	private TapeCartridgeService tapeCartridgeService;
	@Autowired
	private OperationService operationService;

	/**
	 * One entry per distinct VID in a library queue; several registrations for the same cartridge
	 * share it, and the entry stays queued while any of them remains.
	 */
	private static final class QueueEntry {
		private final String cartridgeVid;
		/**
		 * Guarded by synchronizing on the entry itself. QueueRegistration does not override equals
		 * or hashCode, so this set compares handles by identity, and two registrations for the
		 * same VID are kept apart.
		 */
		private final Set<QueueRegistration> registrations = new HashSet<>();
		/**
		 * Set only by grantRegisteredTurn and never reset, so scoped pollers still get true after
		 * the entry has left the queue.
		 */
		private boolean turnGranted;

		private QueueEntry(final String cartridgeVid) {
			this.cartridgeVid = cartridgeVid;
		}

		@Override
		public String toString() {
			return cartridgeVid;
		}
	}

	/**
	 * Handle that ties a caller to its own registration. It records the queue instance, the
	 * library id and the tenant at creation time, so later calls can reject a queue that has been
	 * dropped or replaced.
	 */
	public static final class QueueRegistration {
		private final transient QueueEntry entry;
		private final String cartridgeVid;
		private final Long libraryId;
		private final String tenantId;
		private final transient Queue<QueueEntry> queue;

		private QueueRegistration(final QueueEntry entry, final Queue<QueueEntry> queue, final Long libraryId,
				final String tenantId) {
			this.entry = entry;
			this.queue = queue;
			this.cartridgeVid = entry.cartridgeVid;
			this.libraryId = libraryId;
			this.tenantId = tenantId;
		}

		/**
		 * All three must hold: same library id (null-tolerant through Objects.equals), the calling
		 * thread's tenant equal to the tenant captured at registration, and the same VID derived
		 * from the given cartridge.
		 */
		private boolean matches(final TapeLibrary library, final TapeCartridge cartridge) {
			return Objects.equals(libraryId, library.getId())
					&& tenantId.equals(MultitenancyInfoService.getTenantIdentifier())
					&& cartridgeVid.equals(InventoryTypeService.toVid(cartridge));
		}

		@Override
		public String toString() {
			return cartridgeVid;
		}
	}

	public LockOwner toLockOwner(final String actionName) {
		return LockOwner.create(Lang.get("services.tape.library.lock.owner.base", actionName));
	}

	/**
	 * Discards the handle. Such a registration can only be removed through the unscoped
	 * unregisterOperationInQueue, which removes by VID.
	 */
	public void registerOperationInQueue(final TapeLibrary library, final TapeCartridge cartridge, final String action) throws TapeLibraryServiceException {
		registerOperationInQueueWithOwnership(library, cartridge, action);
	}

	/**
	 * Gets or creates the tenant map, then gets or creates the library queue. Under the queue
	 * monitor, it joins an existing entry for this VID or appends a new one, and returns a handle
	 * the caller must pass back to release exactly this registration.
	 */
	public QueueRegistration registerOperationInQueueWithOwnership(final TapeLibrary library, final TapeCartridge cartridge, final String action) throws TapeLibraryServiceException {
		final String cartridgeVid = InventoryTypeService.toVid(cartridge);
		Map<Long, Queue<QueueEntry>> queues;
		// Serializes creation of the per-tenant map so that two first callers cannot each install
		// their own map.
		synchronized (tenantLocal) {
			queues = tenantLocal.get();
			if (queues == null) {
				tenantLocal.set(new ConcurrentHashMap<>());
			}
			queues = tenantLocal.get();
		}
		Queue<QueueEntry> queue;
		synchronized (queues) {
			queue = queues.get(library.getId());
			if (queue == null) {
				// The capacity is fixed at creation to the library's container count. With 10
				// containers at most 10 distinct VIDs can wait, and add on an eleventh throws
				// IllegalStateException. A count of zero makes the ArrayBlockingQueue constructor
				// throw IllegalArgumentException.
				queue = new ArrayBlockingQueue<>(tapeLibraryService.countContainers(library));
				queues.put(library.getId(), queue);
			}
		}
		final QueueRegistration registration;
		synchronized (queue) {
			// Re-checks after taking the queue monitor. If removeQueueOperation dropped this queue
			// between the earlier blocks, the registration would otherwise land in a queue that
			// nothing polls.
			if (tenantLocal.get() != queues || queues.get(library.getId()) != queue) {
				throw new TapeLibraryServiceException(Lang.toKey("services.tape.library.operation.queue.not.found"));
			}
			// Registering the same cartridge twice shares one entry, so the queue holds at most
			// one entry per VID.
			var entry = queue.stream()
					.filter(queued -> queued.cartridgeVid.equals(cartridgeVid))
					.findFirst().orElse(null);
			final var added = entry == null;
			if (added) {
				entry = new QueueEntry(cartridgeVid);
				queue.add(entry);
			}
			// The tenant is captured now so that matches can later reject calls made from another
			// tenant.
			registration = new QueueRegistration(entry, queue, library.getId(), MultitenancyInfoService.getTenantIdentifier());
			synchronized (entry) {
				entry.registrations.add(registration);
			}
			// If alerting throws, this registration is rolled back, and the entry is removed when
			// no other registration holds it. A failed call therefore does not leave a stale entry
			// blocking the head of the queue.
			try {
				if (added) {
					alerter.l7info(Options.prefixedBy(new Identifiable[]{library, cartridge}), "services.tape.library.operation.register", action, cartridgeVid);
				} else {
					alerter.l7info(Options.prefixedBy(new Identifiable[]{library, cartridge}), "services.tape.library.operation.register.already", cartridgeVid);
				}
			} catch (RuntimeException | Error registrationFailure) {
				synchronized (entry) {
					entry.registrations.remove(registration);
					if (entry.registrations.isEmpty()) {
						queue.remove(entry);
					}
				}
				throw registrationFailure;
			}
		}
		return registration;
	}

	/**
	 * Same as registerOperationInQueueWithOwnership, but hands back a Runnable that releases only
	 * this registration. The library and cartridge ids and names are captured now, so the Runnable
	 * holds no managed objects.
	 */
	public Runnable registerOperationInQueueWithCleanup(final TapeLibrary library, final TapeCartridge cartridge, final String action) throws TapeLibraryServiceException {
		return new RegisteredQueueCleanup(library.getId(), library.getName(), cartridge.getId(), cartridge.getName(), action,
				registerOperationInQueueWithOwnership(library, cartridge, action));
	}

	/**
	 * Runnable built only by registerOperationInQueueWithCleanup.
	 * findAndLockResourcesForQueuedOperation recognises it by type to recover the registration.
	 */
	private final class RegisteredQueueCleanup implements Runnable {
		private final Long libraryId;
		private final String libraryName;
		private final Long cartridgeId;
		private final String cartridgeName;
		private final String action;
		private final QueueRegistration registration;

		private RegisteredQueueCleanup(final Long libraryId, final String libraryName, final Long cartridgeId,
				final String cartridgeName, final String action, final QueueRegistration registration) {
			this.libraryId = libraryId;
			this.libraryName = libraryName;
			this.cartridgeId = cartridgeId;
			this.cartridgeName = cartridgeName;
			this.action = action;
			this.registration = registration;
		}

		/**
		 * Rebuilds bare TapeLibrary and TapeCartridge objects from the captured ids and names.
		 * matches recomputes the VID from this rebuilt cartridge, so if that VID differs from the
		 * registered one, or the tenant differs, nothing is removed.
		 */
		@Override
		public void run() {
			final var library = new TapeLibrary();
			library.setId(libraryId);
			library.setName(libraryName);
			final var cartridge = new TapeCartridge().setId(cartridgeId).setName(cartridgeName);
			unregisterOperationInQueueIfOwned(library, cartridge, action, registration);
		}
	}

	/**
	 * Unscoped removal: drops every entry with this VID, whoever registered it, and clears all of
	 * that entry's registrations.
	 */
	public void unregisterOperationInQueue(final TapeLibrary library, final TapeCartridge cartridge, final String action) {
		unregisterOperationInQueue(library, cartridge, action, null);
	}

	/**
	 * A null registration does nothing, unlike the unscoped overload, which removes by VID.
	 */
	public void unregisterOperationInQueueIfOwned(final TapeLibrary library, final TapeCartridge cartridge,
			final String action, final QueueRegistration registration) {
		if (registration != null) {
			unregisterOperationInQueue(library, cartridge, action, registration);
		}
	}

	private void unregisterOperationInQueue(final TapeLibrary library, final TapeCartridge cartridge,
			final String action, final QueueRegistration registration) {
		final String cartridgeVid = InventoryTypeService.toVid(cartridge);
		final Queue<QueueEntry> queue;
		if (registration != null) {
			// A registration for another library, tenant or VID is ignored without error.
			if (!registration.matches(library, cartridge)) {
				return;
			}
			// Uses the queue captured at registration, even if the tenant map no longer holds it.
			queue = registration.queue;
		} else {
			queue = currentQueue(library);
			if (queue == null) {
				return;
			}
		}
		synchronized (queue) {
			final boolean removed;
			if (registration == null) {
				// Clearing the registrations makes any holder's later scoped isMyTurn or
				// grantRegisteredTurn fail with the queue-empty message instead of polling
				// forever.
				removed = queue.removeIf(queued -> {
					if (!queued.cartridgeVid.equals(cartridgeVid)) {
						return false;
					}
					synchronized (queued) {
						queued.registrations.clear();
					}
					return true;
				});
			} else {
				var entry = registration.entry;
				synchronized (entry) {
					// Short-circuits in order. The entry leaves the queue only when this was its
					// last registration. With two registrations on one VID, the first call removes
					// only its handle (removed is false, nothing is logged); the second removes
					// the entry. If a grant already dequeued the entry, queue.remove returns false
					// and nothing is logged.
					removed = entry.cartridgeVid.equals(cartridgeVid) &&
							entry.registrations.remove(registration) &&
							entry.registrations.isEmpty() &&
							queue.remove(entry);
				}
			}
			if (removed) {
				alerter.l7info(Options.prefixedBy(new Identifiable[]{library, cartridge}), "services.tape.library.operation.unregister", action, cartridgeVid);
			}
		}
	}

	/**
	 * Returns null when the tenant has no map yet or the library has no queue.
	 */
	private Queue<QueueEntry> currentQueue(final TapeLibrary library) {
		final Map<Long, Queue<QueueEntry>> queues = tenantLocal.get();
		return queues == null ? null : queues.get(library.getId());
	}

	private Queue<QueueEntry> requireRegistration(final TapeLibrary library, final TapeCartridge cartridge,
			final QueueRegistration registration) throws TapeLibraryServiceException {
		// The identity check rejects registrations whose queue was dropped by removeQueueOperation
		// or replaced by a later registration.
		if (registration == null || !registration.matches(library, cartridge) || currentQueue(library) != registration.queue) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.not.found"));
		}
		return registration.queue;
	}

	/**
	 * Marks the entry granted and dequeues it so that the next VID becomes the head. Registrations
	 * stay on the entry, so other holders of the same VID see turnGranted and proceed at once.
	 */
	private void grantRegisteredTurn(final TapeLibrary library, final TapeCartridge cartridge, final String action,
			final QueueRegistration registration) throws TapeLibraryServiceException {
		final Queue<QueueEntry> queue = requireRegistration(library, cartridge, registration);
		synchronized (queue) {
			// Repeated under the queue monitor because the queue may have been dropped between the
			// first check and acquiring the monitor.
			requireRegistration(library, cartridge, registration);
			synchronized (registration.entry) {
				if (!registration.entry.registrations.contains(registration)) {
					throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.empty"));
				}
				registration.entry.turnGranted = true;
				if (queue.remove(registration.entry)) {
					alerter.l7info(Options.prefixedBy(new Identifiable[]{library, cartridge}), "services.tape.library.operation.unregister",
							action, registration.entry.cartridgeVid);
				}
			}
		}
	}

	boolean isMyTurn(final TapeLibrary library, final TapeCartridge cartridge) throws TapeLibraryServiceException {
		return isMyTurn(library, cartridge, null, false);
	}

	/**
	 * Scoped calls validate the registration; unscoped calls only need a current queue. In both
	 * cases the turn is decided by comparing the head's VID with this cartridge's VID.
	 */
	private boolean isMyTurn(final TapeLibrary library, final TapeCartridge cartridge,
			final QueueRegistration registration, final boolean scoped) throws TapeLibraryServiceException {
		final Queue<QueueEntry> queue;
		if (scoped) {
			queue = requireRegistration(library, cartridge, registration);
		} else {
			// Separates "tenant has no map" from "library has no queue" so the two failures carry
			// different messages.
			if (tenantLocal.get() == null) {
				throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.tenant.not.exist"));
			}
			queue = currentQueue(library);
			if (queue == null) {
				throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.not.found"));
			}
		}
		synchronized (queue) {
			// Confirms that the queue found before locking is still the library's current one.
			if (!scoped && currentQueue(library) != queue) {
				throw new TapeLibraryServiceException(Lang.toKey("services.tape.library.operation.queue.not.found"));
			}
			if (scoped) {
				requireRegistration(library, cartridge, registration);
				synchronized (registration.entry) {
					if (!registration.entry.registrations.contains(registration)) {
						throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.empty"));
					}
					// A granted entry is no longer in the queue, so this check must come before
					// the head comparison.
					if (registration.entry.turnGranted) {
						return true;
					}
				}
				// A registration whose entry is neither queued nor granted could never reach the
				// head; failing here ends the caller's polling loop.
				if (!queue.contains(registration.entry)) {
					throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.empty"));
				}
			}
			// An empty queue is an error rather than "not my turn", because a registered caller's
			// own entry should be present.
			final var priorityOperation = queue.peek();
			if (priorityOperation == null) {
				throw new TapeLibraryServiceException(Lang.toKey("services.tape.library.operation.queue.empty"));
			}
			final var cartridgeVid = InventoryTypeService.toVid(cartridge);
			// Comparing by VID is enough: there is one entry per VID, so a matching head is this
			// cartridge's entry.
			final var isMyTurn = priorityOperation.cartridgeVid.equals(cartridgeVid);
			if (isMyTurn) {
				// Logged on every successful poll; a caller that calls isMyTurn again logs again.
				alerter.l7info(Options.prefixedBy(new Identifiable[]{library, cartridge}), "services.tape.library.operation.accept", cartridgeVid);
			}
			return isMyTurn;
		}
	}

	/**
	 * Releases the locks first, then removes the VID's entry unscoped.
	 */
	public void clearOperationInQueue(final TapeLibrary library, final TapeCartridge cartridge, final LockContainer finalLocks, final String action) {
		lockService.unlock(finalLocks);
		unregisterOperationInQueue(library, cartridge, action);
	}

	/**
	 * The cleanup Runnable decides what is unregistered; this method only releases the locks
	 * before running it.
	 */
	public void clearOperationInQueueWithCleanup(final LockContainer finalLocks, final Runnable queueCleanup) {
		lockService.unlock(finalLocks);
		queueCleanup.run();
	}

	/**
	 * Releases the locks even when registration is null; queue removal then does nothing.
	 */
	public void clearOperationInQueueIfOwned(final TapeLibrary library, final TapeCartridge cartridge,
			final LockContainer locks, final String action, final QueueRegistration registration) {
		lockService.unlock(locks);
		unregisterOperationInQueueIfOwned(library, cartridge, action, registration);
	}

	/**
	 * Drops the library's whole queue for the current tenant. Entries keep their registrations,
	 * but requireRegistration and the unscoped isMyTurn then fail with queue-not-found for anyone
	 * still polling.
	 */
	public void removeQueueOperation(final TapeLibrary library) {
		synchronized (tenantLocal) {
			if (tenantLocal.get() == null) {
				return;
			}
		}
		synchronized (tenantLocal.get()) {
			tenantLocal.get().remove(library.getId());
			alerter.l7info(Options.prefixedBy(new Identifiable[]{library}), "services.tape.library.operation.remove");
		}
	}

	/**
	 * Applies an exclusive lock on the tape library device.
	 *
	 * @param tapeLibrary tape library
	 * @param lockOwner   lock owner
	 * @return the acquired locks
	 * @throws TapeLibraryServiceException if locking fails
	 */
	public LockContainer lockExclusive(final TapeLibrary tapeLibrary, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		// Any Throwable, including Errors, is wrapped so callers deal with one checked type.
		try {
			return tapeLibraryService.lockExclusiveDevice(tapeLibrary, lockOwner, lockReason);
		} catch (final Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	/**
	 * Applies a shared lock on the tape library device.
	 *
	 * @param tapeLibrary tape library
	 * @param lockOwner   lock owner
	 * @return the acquired locks
	 * @throws TapeLibraryServiceException if locking fails
	 */
	public LockContainer lockShared(final TapeLibrary tapeLibrary, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		try {
			return tapeLibraryService.lockSharedDevice(tapeLibrary, lockOwner, lockReason);
		} catch (final Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	/**
	 * Locks the occupied drive and, if it holds a cartridge, that cartridge together with the first empty slot.
	 * Returns null when no empty slot can be locked.
	 *
	 * @throws TapeLibraryServiceException if locking fails
	 */
	public LockContainer lockOccupiedDriveAndFirstEmptySlot(final TapeLibrary library, final TapeLibraryDrive occupiedDrive, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		// Accumulated step by step so the catch can release whatever part was acquired.
		LockContainer locks = null;
		try {
			final LockRequest lockDriveRequest = LockRequest.exclusive(occupiedDrive, lockOwner, false, lockReason);
			locks = new LockContainer(CollectionUtils.arl(lockService.lock(lockDriveRequest)), new BlockingLockInfo(lockOwner, lockReason));
			// check if cartridge inserted into drive and the slot empty
			final TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(occupiedDrive);
			// An empty drive needs no slot, so only the drive lock is returned.
			if (cartridge == null) {
				return locks;
			}
			final LockRequest lockCartridgeRequest = LockRequest.exclusive(cartridge, lockOwner, false, lockReason);
			locks = LockContainer.mergeSuccessfulLocks(locks,
					new LockContainer(CollectionUtils.arl(lockService.lock(lockCartridgeRequest)), new BlockingLockInfo(lockOwner, lockReason)));

			// Reserves a slot that the drive's cartridge can be unloaded into.
			final LockResult lockEmptySlot = findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
			if (lockEmptySlot != null) {
				locks = LockContainer.mergeSuccessfulLocks(locks, new LockContainer(CollectionUtils.arl(lockEmptySlot), new BlockingLockInfo(lockOwner, lockReason)));
			} else {
				// Without a free slot, the drive and cartridge locks are released and null is
				// returned; callers treat null as "try another drive".
				lockService.unlock(locks);
				locks = null;
			}
		} catch (final Throwable t) {
			lockService.unlock(locks);
			throw new TapeLibraryServiceException(t);
		}
		return locks;
	}

	/**
	 * Fails fast when the drive is already exclusively locked. A retry policy is built only when a
	 * stop listener is given; otherwise the lock call gets a null policy.
	 */
	private LockContainer lockDrive(final TapeLibraryDrive drive, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason, final StopListener stopListener) throws Throwable {
		LockContainer finalLocks = null;
		try {
			if (lockService.isLockedExclusive(drive)) {
				throw new TapeLibraryDriveBusyException();
			}
			final var lockDriveRequest = LockRequest.exclusive(drive, owner, false, lockReason);
			final var policy = stopListener == null ? null : new LockRetryPolicy(28800, 3000, stopListener);
			final TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(drive);
			if (insertedCartridge != null) {
				final var lockeCartridgeRequest = LockRequest.exclusive(insertedCartridge, owner, false, lockReason);
				// Drive and inserted cartridge are requested in one call, so both are granted or
				// reported together.
				finalLocks = lockService.lock(CollectionUtils.arl(lockDriveRequest, lockeCartridgeRequest), policy);
			} else {
				finalLocks = lockService.lock(CollectionUtils.arl(lockDriveRequest), policy);
			}
			// Any ungranted lock turns into a drive-busy failure, and the catch releases what was
			// granted.
			if (finalLocks.notGranted()) {
				throw new TapeLibraryDriveBusyException();
			}
			return finalLocks;
		} catch (final Throwable t) {
			lockService.unlock(finalLocks);
			throw t;
		}
	}

	/**
	 * Locks the slot, then any cartridge in it, in two calls merged by mergeSuccessfulLocks. If
	 * either was refused the whole result is released and a slot-busy exception is thrown.
	 */
	private LockContainer lockSlot(final TapeLibrarySlot slot, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws Throwable {
		LockContainer lockSlot = null;
		try {
			final var lockSlotRequest = LockRequest.exclusive(slot, owner, false, lockReason);
			lockSlot = lockService.lock(CollectionUtils.arl(lockSlotRequest), null);
			final TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInSlot(slot);
			if (cartridge != null) {
				final var lockCartridgeRequest = LockRequest.exclusive(cartridge, owner, false, lockReason);
				final var lockCartridge = lockService.lock(CollectionUtils.arl(lockCartridgeRequest), null);
				lockSlot = LockContainer.mergeSuccessfulLocks(lockSlot, lockCartridge);
			}
			if (lockSlot.notGranted()) {
				throw new TapeLibrarySlotBusyException();
			}
			return lockSlot;
		} catch (final Throwable t) {
			lockService.unlock(lockSlot);
			throw t;
		}
	}

	@Transactional(readOnly = true)
	public LockResult findAndLockFirstEmptyDrive(final TapeLibrary tapeLibrary, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		return findAndLockFirstEmptyDrive(tapeLibraryService.getEmptyDrives(tapeLibrary), owner, lockReason);
	}

	/**
	 * Each pass tries every empty drive and stops at the first granted lock. With canWait false it
	 * returns after one pass: null when there are no drives, or else the last attempted container
	 * even if ungranted, so callers must check granted(). With canWait true it sleeps 1000 ms
	 * between passes and returns null once stopped.
	 */
	@Transactional(readOnly = true)
	public LockContainer lockExclusiveFirstEmptyDrive(final TapeLibrary tapeLibrary, final LockOwner owner,
													  final LockingConstants.LOCK_REASON lockReason, final boolean desiredValue, final boolean canWait, final StopListener stopListener)
			throws TapeLibraryServiceException, InterruptedException {
		LockContainer lockContainer = null;
		// Reattached once before the loop; every pass reuses the same instance.
		final TapeLibrary localLibrary = gr.reattach(tapeLibrary);
		while (stopListener == null || !stopListener.isStopped()) {
			final var drives = tapeLibraryService.getEmptyDrives(localLibrary, desiredValue);
			for (final var drive : drives) {
				lockContainer = lockExclusiveContainer(drive, owner, lockReason);
				if (lockContainer.granted()) {
					break;
				}
			}
			if (!canWait || (lockContainer != null && lockContainer.granted())) {
				return lockContainer;
			} else {
				Thread.sleep(1000);
			}
		}
		return null;
	}

	@Transactional(readOnly = true)
	public LockContainer findAndLockFirstOccupiedDriveAndFirstEmptySlot(final TapeLibrary library, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		final var drives = tapeLibraryService.getOccupiedDrives(library);
		return findAndLockFirstOccupiedDriveAndFirstEmptySlot(library, drives, owner, lockReason);
	}

	/**
	 * Skips drives already exclusively locked, returns the first granted lock, and returns null
	 * when none is granted.
	 */
	private LockResult findAndLockFirstEmptyDrive(final List<TapeLibraryDrive> emptyDrives, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) {
		for (final var drive : emptyDrives) {
			if (lockService.isLockedExclusive(drive)) {
				continue;
			}
			final var lockResult = lockService.lock(LockRequest.exclusive(drive, owner, false, lockReason));
			if (lockResult.granted()) {
				return lockResult;
			}
		}
		return null;
	}

	/**
	 * For each occupied drive not already exclusively locked, tries drive, cartridge and empty
	 * slot together. Anything not fully granted is released before the next drive.
	 */
	private LockContainer findAndLockFirstOccupiedDriveAndFirstEmptySlot(final TapeLibrary library, final List<TapeLibraryDrive> occupiedDrives, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason)
			throws TapeLibraryServiceException {
		for (final var drive : occupiedDrives) {
			if (lockService.isLockedExclusive(drive)) {
				continue;
			}
			final var lockContainer = lockOccupiedDriveAndFirstEmptySlot(library, drive, owner, lockReason);
			if (lockContainer != null && lockContainer.granted()) {
				return lockContainer;
			}
			lockService.unlock(lockContainer);
		}
		return null;
	}

	/**
	 * Always waits through a retry policy. The stop check comes first, so a stopped wait raises
	 * StoppedTapeOperationException even when the lock was also refused.
	 */
	public LockContainer lockExclusiveChanger(final TapeLibraryChanger tapeLibraryChanger, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason,
											  final StopListener stopListener)
			throws TapeLibraryChangerBusyException, StoppedTapeOperationException {
		final var lockRetryPolicy = new LockRetryPolicy(17280, 5000, stopListener);
		final var lockRequest = LockRequest.exclusive(tapeLibraryChanger, owner, false, lockReason);
		final var lockContainer = lockService.lock(CollectionUtils.arl(lockRequest), lockRetryPolicy);
		// the wait may have been stopped or the changer may still be in use
		if (stopListener != null && stopListener.isStopped()) {
			throw new StoppedTapeOperationException();
		}
		if (lockContainer.notGranted()) {
			throw new TapeLibraryChangerBusyException(Lang.get("services.tape.lock.changer.not.granted"));
		}
		return lockContainer;
	}

	/**
	 * Lock failures are wrapped; an ungranted result is returned as is for the caller to check.
	 */
	public LockContainer lockExclusiveContainer(final TapeCartridgeContainer container, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		try {
			final var lockRequest = LockRequest.exclusive(container, lockOwner, false, lockReason);
			return lockService.lock(CollectionUtils.arl(lockRequest), null);
		} catch (final Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	public LockResult lockEmptySlot(final TapeLibrarySlot emptySlot, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
		try {
			final var lockRequest = LockRequest.exclusive(emptySlot, owner, false, lockReason);
			return lockService.lock(lockRequest);
		} catch (final Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	/**
	 * Skips exclusively locked slots and returns the first granted lock, or null when every empty
	 * slot is taken.
	 */
	@Transactional(readOnly = true)
	public LockResult findAndLockFirstEmptySlot(final TapeLibrary tapeLibrary, final boolean useDesiredValues, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason)
			throws TapeLibraryServiceException {
		final var slots = tapeLibraryService.getEmptySlots(tapeLibrary, useDesiredValues);
		for (final var slot : slots) {
			if (lockService.isLockedExclusive(slot)) {
				continue;
			}
			final var lockResult = lockEmptySlot(slot, lockOwner, lockReason);
			if (lockResult.granted()) {
				return lockResult;
			}
		}
		return null;
	}

	/**
	 * Waits for the cartridge's turn in the library queue, then locks the library, the container and, if the
	 * container is not a drive, a drive.
	 */
	public LockContainer findAndLockResourcesForOperation(@NN final TapeLibrary library,
														  @NN final TapeCartridgeContainer container,
														  @NN final LockOwner lockOwner,
														  @NN final LockingConstants.LOCK_REASON lockReason,
														  @NN final TapeCartridge cartridge,
														  @NN final String action,
														  @N final StopListener stopListener) throws Throwable {
		// Unscoped path: waits by VID, and on success removes every entry for this VID from the
		// queue.
		return findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge, action, stopListener, null, false, null);
	}

	/**
	 * Registered path: the registration must match this library, tenant and cartridge, or the call
	 * fails before any waiting.
	 */
	public LockContainer findAndLockResourcesForRegisteredOperation(@NN final TapeLibrary library,
			@NN final TapeCartridgeContainer container, @NN final LockOwner lockOwner,
			@NN final LockingConstants.LOCK_REASON lockReason, @NN final TapeCartridge cartridge, @NN final String action,
			@N final StopListener stopListener, final QueueRegistration registration) throws Throwable {
		return findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge, action,
				stopListener, registration, true, null);
	}

	public LockContainer findAndLockResourcesForQueuedOperation(final TapeLibrary library,
			final TapeCartridgeContainer container, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason,
			final TapeCartridge cartridge, final String action, final StopListener stopListener,
			final Runnable queueCleanup) throws Throwable {
		// Only a Runnable from registerOperationInQueueWithCleanup yields a registration. Any
		// other Runnable gives an unscoped wait, but that Runnable still runs in place of the
		// unscoped unregister.
		Objects.requireNonNull(queueCleanup);
		final QueueRegistration registration = queueCleanup instanceof RegisteredQueueCleanup owned ? owned.registration : null;
		return findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge, action,
				stopListener, registration, registration != null, queueCleanup);
	}

	private LockContainer findAndLockResourcesForOperation(@NN final TapeLibrary library, @NN final TapeCartridgeContainer container, @NN final LockOwner lockOwner,
			@NN final LockingConstants.LOCK_REASON lockReason, @NN final TapeCartridge cartridge, @NN final String action, @N final StopListener stopListener,
			final QueueRegistration registration, final boolean scoped, final Runnable queueCleanup) throws Throwable {
		LockContainer locks = null;
		if (scoped) {
			// Validated before the operation lookup so a stale registration fails without waiting.
			requireRegistration(library, cartridge, registration);
		}
		// The operation is looked up by the cartridge's VID; its stopped flag is what ends every
		// wait below.
		final var operation = (TapeActivityOperation) operationService.getUnique(InventoryTypeService.toVid(cartridge));
		try {
			final int delay = 3000;
			final int maxRetry = 28800;
			if (scoped) {
				// Registered requesters poll until their entry heads the queue or has already been granted.
				while (true) {
					if (operation.isStopped()) {
						throw new StoppedTapeOperationException();
					}
					if (isMyTurn(library, cartridge, registration, true)) {
						break;
					}
					TimeUnit.MILLISECONDS.sleep(delay);
				}
			} else {
				waitForMyTurn(library, cartridge, operation, delay);
			}
			// Reattached only after the turn is won, so the locked objects reflect current state.
			final TapeLibrary lockedLibrary = gr.reattach(library);
			final TapeCartridgeContainer sourceSlot = gr.reattach(container);
			// When the source is itself a drive, no second drive is needed.
			final TapeLibraryDrive drive = sourceSlot instanceof TapeLibraryDrive ? (TapeLibraryDrive) sourceSlot : null;
			// Shared, so several operations can hold the library at once while an exclusive
			// library lock is kept out.
			locks = lockShared(lockedLibrary, lockOwner, lockReason);
			locks = LockContainer.mergeSuccessfulLocks(locks, lockContainer(sourceSlot, lockOwner, lockReason, stopListener));
			if (drive == null) {
				int count = 0;
				// Prefer a free drive; otherwise lock an occupied drive together with the first empty slot.
				while (true) {
					if (operation.isStopped()) {
						throw new StoppedTapeOperationException();
					}
					// Each pass retries both strategies, because drives may free up between
					// passes.
					final var foundDrive = findAndLockFirstEmptyDrive(lockedLibrary, lockOwner, lockReason);
					if (foundDrive != null) {
						locks = LockContainer.mergeSuccessfulLocks(locks, new LockContainer(CollectionUtils.arl(foundDrive), new BlockingLockInfo(lockOwner, lockReason)));
						break;
					}
					final var lockOccupiedDrive = findAndLockFirstOccupiedDriveAndFirstEmptySlot(lockedLibrary,
							lockOwner, lockReason);
					if (lockOccupiedDrive == null) {
						// only retry when the operation can be stopped, up to maxRetry attempts
						if (stopListener != null) {
							TimeUnit.MILLISECONDS.sleep(delay);
							// With a stop listener the loop allows up to 28800 sleeps of 3000 ms,
							// about 24 hours, before giving up; without one the first miss throws.
							if (++count < maxRetry) {
								continue;
							}
						}
						throw new TapeLibraryDrivesBusyException();
					}
					locks = LockContainer.mergeSuccessfulLocks(locks, lockOccupiedDrive);
					break;
				}
			}
			// The turn is granted only after every lock is held, so the queue head moves on only
			// once resources are secured. On any throw the locks are released but the entry stays
			// queued, and the caller must still unregister or run its cleanup.
			if (scoped) {
				grantRegisteredTurn(lockedLibrary, cartridge, action, registration);
			}
			// A scoped call without cleanup leaves its registration on the granted entry until the
			// caller unregisters it.
			if (queueCleanup != null) {
				queueCleanup.run();
			} else if (!scoped) {
				unregisterOperationInQueue(lockedLibrary, cartridge, action);
			}
		} catch (final Throwable t) {
			lockService.unlock(locks);
			throw t;
		}
		return locks;
	}

	/**
	 * Polls without a limit until the turn arrives or the operation is stopped.
	 */
	void waitForMyTurn(final TapeLibrary library, final TapeCartridge cartridge, final TapeActivityOperation operation,
			final int delay) throws Exception {
		while (true) {
			if (operation.isStopped()) {
				throw new StoppedTapeOperationException();
			}
			if (isMyTurn(library, cartridge)) {
				return;
			}
			TimeUnit.MILLISECONDS.sleep(delay);
		}
	}

	/**
	 * Apply locking of library, library changer, source container and target container.
	 *
	 * @throws TapeLibraryDrivesBusyException if no empty drive can be locked as target
	 * @throws TapeLibrarySlotsBusyException  if no empty slot can be locked as target
	 */
	@Transactional(readOnly = true)
	public LockContainer findAndLockResourcesMoving(@NN final TapeLibrary library, @NN final TapeCartridgeContainer fromContainer, @N final TapeCartridgeContainer toContainer,
													@NN final LockOwner lockOwner, @NN final LockingConstants.LOCK_REASON lockReason, final boolean isChangeSlot) throws Throwable {
		// Locks in a fixed order: library shared, changer exclusive, source, then target. A
		// failure at any step releases everything merged so far.
		LockContainer locks = null;
		try {
			final TapeLibrary lockedLibrary = gr.reattach(library);
			final TapeCartridgeContainer source = gr.reattach(fromContainer);
			final TapeLibraryChanger changer = tapeLibraryService.getChanger(lockedLibrary);
			locks = lockShared(lockedLibrary, lockOwner, lockReason);
			// Passing a null listener means the changer wait can never raise
			// StoppedTapeOperationException here.
			locks = LockContainer.mergeSuccessfulLocks(locks, lockExclusiveChanger(changer, lockOwner, lockReason, null));
			locks = LockContainer.mergeSuccessfulLocks(locks, lockContainer(source, lockOwner, lockReason, null));
			if (toContainer != null) {
				locks = LockContainer.mergeSuccessfulLocks(locks,
						lockContainer(gr.reattach(toContainer), lockOwner, lockReason, null));
			} else {
				// With no explicit target, a slot source for an ordinary move gets an empty drive.
				// A drive source, or a slot-to-slot change, gets an empty slot.
				if (!isChangeSlot && source instanceof TapeLibrarySlot) {
					final var lockToContainer = findAndLockFirstEmptyDrive(lockedLibrary, lockOwner, lockReason);
					if (lockToContainer == null) {
						throw new TapeLibraryDrivesBusyException();
					}
					locks = LockContainer.mergeSuccessfulLocks(locks,
							new LockContainer(CollectionUtils.arl(lockToContainer), new BlockingLockInfo(lockOwner, lockReason)));
				} else {
					final var lockToContainer = findAndLockFirstEmptySlot(lockedLibrary, false, lockOwner, lockReason);
					if (lockToContainer == null) {
						throw new TapeLibrarySlotsBusyException();
					}
					locks = LockContainer.mergeSuccessfulLocks(locks,
							new LockContainer(CollectionUtils.arl(lockToContainer), new BlockingLockInfo(lockOwner, lockReason)));
				}
			}
		} catch (final Throwable t) {
			lockService.unlock(locks);
			throw t;
		}
		return locks;
	}

	/**
	 * Allowed when the library has no lock status or one with no lock reasons.
	 */
	@Transactional(readOnly = true)
	public boolean canDoFullRefresh(TapeLibrary tapeLibrary) {
		tapeLibrary = gr.reattach(tapeLibrary);
		final var lockedStatus = lockService.getLockedStatus(tapeLibrary);
		return lockedStatus == null || lockedStatus.getLockReasons().size() == 0;
	}

	/**
	 * Anything that is not a drive is cast to TapeLibrarySlot; any other container type would
	 * throw ClassCastException.
	 */
	private LockContainer lockContainer(final TapeCartridgeContainer container, final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason, final StopListener stopListener)
			throws Throwable {
		if (container instanceof TapeLibraryDrive) {
			return lockDrive((TapeLibraryDrive) container, lockOwner, lockReason, stopListener);
		} else {
			return lockSlot((TapeLibrarySlot) container, lockOwner, lockReason);
		}
	}

	/**
	 * Per-tenant map from library id to queue. The TenantLocal object also serves as the monitor
	 * for creating each tenant's map.
	 */
	private final TenantLocal<Map<Long, Queue<QueueEntry>>> tenantLocal = new TenantLocal<>();

}
