/*
 * Erases a library tape cartridge: it registers a unique activity operation for the cartridge,
 * marks it ERASING, locks the needed resources unless the request skips locking, and when the
 * cartridge sits in a slot it moves it into a drive, first unloading any cartridge occupying that
 * drive. The plugin library service then erases it under calibration retry, the cartridge service
 * records the erase, the header is refreshed from drive info, success events are raised and the
 * cartridge is sent back to its slot. Failures become error info, cartridge state and alarms, and
 * are rethrown as TapeLibraryServiceException. The finally block hands restore, unregister and
 * queue/lock release steps to runCleanup, using state captured from both paths.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeLibraryOperation {

	/**
	 * Passed to TapeCalibrationRetry as the timeout and the poll interval while the drive
	 * calibrates; 7200 seconds is two hours.
	 */
	private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;
	private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

	/**
	 * A job-driven request that skips locking gets a non-null no-op cleanup, so the finally block
	 * of runOperation takes the clearOperationInQueueWithCleanup branch (with null locks) instead
	 * of clearOperationInQueue; any other request passes null and gets the registered or plain
	 * path.
	 */
	public void run(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
		Runnable cleanup = request.getJob() != null && request.isSkipLocking()
				? () -> { /* no-op cleanup for job-driven erase (lock not acquired) */ }
				: null;
		runOperation(request, cleanup);
	}

	/**
	 * The cleanup must be non-null; a null value throws NullPointerException here, before any
	 * status, event or lock change.
	 */
	public void runQueued(EraseTapeCartridgeRequest request, Runnable queueCleanup)
			throws TapeLibraryServiceException, TapeCartridgeServiceException {
		runOperation(request, Objects.requireNonNull(queueCleanup));
	}

	/**
	 * A null queueCleanup means a direct call, a non-null one a queued call; the same choice
	 * drives both the locking branch and the cleanup branch in finally.
	 */
	private void runOperation(EraseTapeCartridgeRequest request, Runnable queueCleanup)
			throws TapeLibraryServiceException, TapeCartridgeServiceException {
		// Used only for the elapsed seconds in the finished log.
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		LockContainer locks = null;
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		if (cartridge == null) {
			// Thrown outside the try, so no failure event, alarm or cleanup happens for an unknown
			// cartridge.
			throw new IllegalArgumentException(Lang.get("common.no.item"));
		}
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		TapeLibraryDrive drive = null;
		TapeLibrarySlot slot = null;
		// These locals are filled while the try runs and read by the catch and the finally
		// cleanup, so each keeps its last value even after a failure.
		TapeCartridge occupiedCartridge = null;
		TapeLibrarySlot sourceSlot = null;
		TapeLibrarySlot restoreTarget = null;
		LoadTapeCartridgeRequest loadRequest = null;
		// Set only after a successful restore from the drive, so the finally block does not try a
		// second restore.
		boolean restored = false;
		String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
		String operationUuid = UUID.randomUUID().toString();
		TapeActivityOperation operation = null;
		boolean operationRegistered = false;
		// Selects the lock reason and is reported in TapeCartridgeErasedEvent.
		boolean isFull = request.getEraseType() == AbstractTapeDeviceRequest.ERASE_TYPE.FULL;
		try {
			alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.starts", request.getEraseType(), request.getInitiator(), StringUtils.toString(cartridge));
			// A cartridge not inserted anywhere is treated as offline; the exception goes through
			// the normal failure path below.
			TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);
			if (container == null) {
				throw new TapeLibraryServiceException(Lang.toKey("services.tape.cartridge.offline"));
			}
			// A cartridge already in a drive is erased there, and no load or move is done.
			if (container instanceof TapeLibraryDrive) {
				drive = (TapeLibraryDrive) container;
			}

			ProgressListener progressListener = getProgressListener();
			operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.erase.operation", cartridgeName), cartridge, TapeActivityOperation.TYPE.ERASE, progressListener);
			// registerUnique can reject a second operation on the same cartridge; the flag is set
			// only after it returns, so the catch resets status to ONLINE and the finally clears
			// the queue only when this call registered.
			operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);
			operationRegistered = true;

			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.erase.lock.owner"));
			LockingConstants.LOCK_REASON lockReason;

			// FULL erase locks with ERASE_TAPE_CARTRIDGE, any other erase type with
			// MARK_AS_FREE_TAPE_CARTRIDGE.
			lockReason = isFull ? LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE : LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE;

			// Three locking variants: a pre-registered queue entry, a queued call with its own
			// cleanup, or a plain lock; the finally block releases through the matching branch.
			if (!request.isSkipLocking()) {
				if (request.hasQueueRegistration()) {
					locks = tapeLibraryOperationService.findAndLockResourcesForRegisteredOperation(library, container, lockOwner, lockReason,
							cartridge, "erase", null, request.getQueueRegistration());
				} else if (queueCleanup != null) {
					locks = tapeLibraryOperationService.findAndLockResourcesForQueuedOperation(library, container, lockOwner, lockReason,
							cartridge, "erase", null, queueCleanup);
				} else {
					locks = tapeLibraryOperationService.findAndLockResourcesForOperation(library, container, lockOwner, lockReason,
							cartridge, "erase", null);
				}
				alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.locks.info", CommonUtils.toStringCollection(locks.getLocks()));

				// Only a cartridge in a slot needs moving; the locked resources name the drive to
				// use, a second slot and any cartridge already in that drive.
				if (container instanceof TapeLibrarySlot) {
					slot = (TapeLibrarySlot) container;
					sourceSlot = slot;
					// A mail slot is never a restore target; null lets the unload choose the
					// destination.
					restoreTarget = TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType() ? null : slot;
					TapeLibrarySlot freeSlot = null;
					for (LockResult lockResult : locks.getLocks()) {
						Identifiable identifiable = InventoryUtils.get(gr, InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));
						if (identifiable instanceof TapeLibrarySlot) {
							// The source slot is itself among the locks, so only a different slot
							// is taken as the free slot for the displaced cartridge.
							if (!identifiable.getId().equals(slot.getId())) {
								freeSlot = (TapeLibrarySlot) identifiable;
							}
						} else if (identifiable instanceof TapeLibraryDrive) {
							drive = (TapeLibraryDrive) identifiable;
						} else if (identifiable instanceof TapeCartridge) {
							// The cartridge being erased is also locked; any other locked
							// cartridge is the one occupying the chosen drive.
							if (!identifiable.getId().equals(cartridge.getId())) {
								occupiedCartridge = (TapeCartridge) identifiable;
							}
						}
					}
					if (occupiedCartridge == null) {
						loadRequest = LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), ErrorInfoRequest.ACTION.ERASE);
						loadTapeCartridgeOperation.run(loadRequest);
					} else {
						// The occupying cartridge goes to the free slot first, and the drive is
						// reattached because the unload changed its state.
						unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(occupiedCartridge, freeSlot, ErrorInfoRequest.ACTION.ERASE));
						drive = gr.reattach(drive);
						loadRequest = LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), ErrorInfoRequest.ACTION.ERASE);
						loadTapeCartridgeOperation.run(loadRequest);
					}
				}
			}

			// Built from the plugin identifiers of cartridge and drive, with the erase type
			// converted to the plugin enum.
			EraseCartridgeRequest eraseCartridgeRequest = new EraseCartridgeRequest(
					tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive),
					DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));

			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.request", StringUtils.toString(eraseCartridgeRequest));
			TapeLibraryService pluginLibraryService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			// Effectively final copies for the logging lambda, since drive and cartridge are
			// reassigned later.
			TapeLibraryDrive eraseDrive = drive;
			TapeCartridge erasingCartridge = cartridge;
			// No stop listener is passed, so the erase cannot be stopped through one while it
			// waits for calibration.
			TapeCalibrationRetry.runWithCalibrationRetry(() -> pluginLibraryService.eraseCartridge(eraseCartridgeRequest),
					null,
					TAPE_DRIVE_READY_TIMEOUT_SEC,
					TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
					() -> alerter.l7info(Options.prefixedBy(library, eraseDrive, erasingCartridge), "services.tape.cartridge.erase.calibrating", TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
					Thread::sleep);

			// Records the erase in the cartridge service and returns the updated cartridge used
			// from here on.
			cartridge = tapeCartridgeService.eraseCartridge(cartridge);

			// fetch freshly written cartridge header with identifier from inserted tape cartridge
			try {
				PluginTapeDriveIdentifier pluginDriveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive);
				GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(pluginDriveIdentifier);
				alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.requests",
						StringUtils.toString(driveInfoReq));

				GetDriveInfoResponse driveInfoRes = pluginLibraryService.getDriveInfo(driveInfoReq);

				alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.response",
						StringUtils.toString(driveInfoRes));

				// Updates the stored header from the cartridge reported by the drive; any failure
				// in this block is only logged and the erase still counts as succeeded.
				tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge(), true);

			} catch (Throwable t) {
				// non breaking exception for erase operation
				alerter.error(t);
			}

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeSucceededEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
			// The erased event carries the cartridge as passed in the request and the name of the
			// logged-in user.
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeErasedEvent(
					request.getTapeCartridge(), isFull, authenticationService.getLoggedUser().getName()));
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.finished", request.getEraseType(), Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));

			try {
				// Restoring happens only for a non-job erase that loaded the cartridge from a
				// slot; a failure here is only logged, and restored stays false so the cleanup may
				// retry the restore.
				if ((drive != null) && (request.getJob() == null) && sourceSlot != null) {
					// get cartridge from drive to restore the original position
					unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(cartridge, restoreTarget, ErrorInfoRequest.ACTION.ERASE));
					restored = true;
					drive = gr.reattach(drive);
				}
			} catch (Throwable t) {
				// non breaking exception for erase operation
				alerter.error(t);
			}

		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
			alerter.error(t);

			// Duplicate operations skip error info and alarms; their reason is the exception
			// description.
			String failedReason = "";
			ErrorInfoResponse response = null;
			if (t instanceof DuplicateOperationException) {
				if (operationRegistered) {
					// was registered by this execution -> reset to online state
					cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
				}
				failedReason = Utils.getDescription(t);
			} else {
				// Any other failure is translated into an alert text and alarm, which set the
				// cartridge state and the reason in the failed event.
				response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.ERASE);
				failedReason = response.getAlert();

				TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
				cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);

				// A write-protect failure also marks the cartridge as protected.
				if (isFailedByWriteProtected(t)) {
					tapeCartridgeService.updateProtect(cartridge.getId(), true);
				}

				// Skip creating cartridge alarm for TapeLibraryMoveCartridgeException
				if (!(t instanceof TapeLibraryMoveCartridgeException)) {
					createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
				}
			}
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeFailedEvent(cartridge, operationUuid, failedReason, request.getInitiator(), request.getInitiatorUser()));
			// The original throwable is kept as the cause, so checked and unchecked failures all
			// leave as TapeLibraryServiceException.
			throw new TapeLibraryServiceException(failedReason, t);
		} finally {
			// Final copies for the cleanup lambdas, taken after the try or catch has finished
			// updating them.
			final TapeActivityOperation cleanupOperation = operation;
			final TapeLibrary cleanupLibrary = library;
			final TapeCartridge cleanupCartridge = cartridge;
			final LockContainer cleanupLocks = locks;
			final boolean cleanupRegistered = operationRegistered;
			final LoadTapeCartridgeRequest cleanupLoadRequest = loadRequest;
			final TapeLibraryDrive cleanupDrive = drive;
			final TapeLibrarySlot cleanupRestoreTarget = restoreTarget;
			final boolean cleanupRestored = restored;
			final boolean cleanupHasSourceSlot = sourceSlot != null;
			runCleanup(
					() -> {
						// A failed erase is moved back only when the load actually issued a move,
						// no restore happened yet, the cartridge came from a slot and no job is
						// driving it.
						if (cleanupLoadRequest != null && cleanupLoadRequest.isMoveIssued() && !cleanupRestored && cleanupHasSourceSlot && request.getJob() == null) {
							restoreCartridgeAfterFailure(cleanupLibrary, cleanupDrive, cleanupCartridge, cleanupRestoreTarget, ErrorInfoRequest.ACTION.ERASE);
						}
					},
					() -> operationService.unregister(cleanupOperation),
					() -> {
						// The queue-clearing branch mirrors the locking branch; a plain call that
						// never registered its operation clears nothing.
						if (request.hasQueueRegistration()) {
							tapeLibraryOperationService.clearOperationInQueueIfOwned(cleanupLibrary, cleanupCartridge, cleanupLocks, "erase", request.getQueueRegistration());
						} else if (queueCleanup != null) {
							tapeLibraryOperationService.clearOperationInQueueWithCleanup(cleanupLocks, queueCleanup);
						} else if (cleanupRegistered) {
							tapeLibraryOperationService.clearOperationInQueue(cleanupLibrary, cleanupCartridge, cleanupLocks, "erase");
						}
					});
		}
	}
}
