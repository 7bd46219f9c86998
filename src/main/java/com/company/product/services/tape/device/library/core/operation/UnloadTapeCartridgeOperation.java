package com.company.product.services.tape.device.library.core.operation;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.ActionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Unloads a cartridge from its drive into a slot. If the move reports a failure, the library is
 * scanned, and the unload is recorded anyway when a scan proves the cartridge reached a slot.
 */
@Component("LibraryUnloadTapeCartridgeOperation")
@SuppressWarnings({ "SpringJavaAutowiredFieldsWarningInspection", "SpringJavaFieldSizeInspection" })
public class UnloadTapeCartridgeOperation 
extends AbstractMoveTapeCartridgeOperation {

	/**
	 * Time budget the post-failure reconciliation may spend, in total (scans plus pauses).
	 */
	static final long RECONCILE_BUDGET_MILLIS = 30_000L;
	
	/**
	 * Timeout of a single library scan, in seconds.
	 */
	static final int SCAN_TIMEOUT_SECONDS = 600;
	
	/**
	 * Pause between two scans while the outcome is not decided yet.
	 */
	static final long RESCAN_PAUSE_MILLIS = 5_000L;
	
	/**
	 * Unloads the cartridge from its drive into a slot.
	 */
	@SuppressWarnings("unchecked")
	public void run(UnloadTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {
		// Used only to report the duration of a successful unload to a normal slot.
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibraryDrive fromDrive = null;
		TapeLibrarySlot toSlot = null;
		
		String operationUuid = UUID.randomUUID().toString();
		TapeActivityOperation operation = null;
		boolean hasOperationAlready = false;
		
		LockContainer locks = null;
		try {
			// re-attach current instances
			cartridge = gr.reattach(request.getTapeCartridge());
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			fromDrive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
			if (request.getToSlot() != null) {
				toSlot = gr.reattach(request.getToSlot());
			}
			
			String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
			// Starts moving
			alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.starts", request.getInitiator());
			// A stop request is only logged here. The unload continues.
			if (isStopped(request.getStopListener())) {
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.stopped", getStoppedReason(request.getStopListener()));
			}
			
			// check for existing operation
			String cartridgeVid = InventoryTypeService.toVid(cartridge);
			// An operation already registered for this cartridge is reused and is not registered a
			// second time.
			operation = operationService.getUnique(cartridgeVid);
			hasOperationAlready = operation != null;
			if (!hasOperationAlready) {
				// register operation
				operation = new TapeActivityOperation(operationUuid,
						Lang.get("services.tape.cartridge.unload.operation", cartridgeName), 
						cartridge, 
						TapeActivityOperation.TYPE.MOVE, 
						null);
				operationService.registerUnique(cartridgeVid, operation);
				if (isStopped(request.getStopListener())) {
					alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.stopped", getStoppedReason(request.getStopListener()));
				}
			} 

			// Locks resources
			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.unload.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE;
			if (!request.isSkipLocking()) {
				locks = tapeLibraryOperationService.findAndLockResourcesMoving(
						library, fromDrive, toSlot, lockOwner, lockReason, false);
			} else {
				// When the request skips locking, only the changer is locked exclusively. A target
				// slot, if none was given, is chosen and locked below.
				locks = tapeLibraryOperationService.lockExclusiveChanger(
						tapeLibraryService.getChanger(library), lockOwner, lockReason, request.getStopListener());
				if (toSlot == null) {
					LockResult lockResult = null;
					// Prefer the slot the cartridge came from, if it is empty
					if (cartridge.getPreviousContainerVid() != null) {
						TapeLibraryCartridgeContainer previousContainer = (TapeLibraryCartridgeContainer) 
								InventoryUtils.get(gr, cartridge.getPreviousContainerVid());
						if (previousContainer instanceof TapeLibraryNormalSlot) {
							TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInSlot((TapeLibraryNormalSlot) previousContainer);
							if (insertedCartridge == null) {
								lockResult = tapeLibraryOperationService.lockEmptySlot((TapeLibraryNormalSlot) previousContainer, 
										lockOwner, lockReason);
								
								if (!lockResult.granted()) {
									lockResult = null;
								}
							}
						}
					}
					if (isStopped(request.getStopListener())) {
						alerter.l7info(prefixedBy(library, fromDrive, cartridge), "services.tape.cartridge.unload.stopped", getStoppedReason(request.getStopListener()));
					}
					if (lockResult == null) {
						lockResult = tapeLibraryOperationService.findAndLockFirstEmptySlot(
								library, request.isDesiredValue(), lockOwner, lockReason);
					}
					if (lockResult == null) {
						// Neither the previous slot nor any empty slot could be locked.
						throw new TapeLibrarySlotsBusyException();
					}
					locks = LockContainer.mergeSuccessfulLocks(locks, new LockContainer(
							CollectionUtils.arl(lockResult), 
							new BlockingLockInfo(lockOwner, lockReason)));
					
					// The target slot is the slot whose lock was granted.
					toSlot = gr.get(TapeLibrarySlot.class, lockResult.getId());
				}
			}
			
			if (isStopped(request.getStopListener())) {
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.stopped", getStoppedReason(request.getStopListener()));
			}
			
			// The cartridge is re-read after locking, so the status change starts from the current
			// record.
			cartridge = gr.reattach(request.getTapeCartridge());
			
			// store property of acquired item
			operation.addProperty("moveFromVid", InventoryTypeService.toVid(fromDrive));
			operation.addProperty("moveToVid", InventoryTypeService.toVid(toSlot));	

			// set status
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);
			
			UnloadCartridgeRequest unloadCartridgeRequest = new UnloadCartridgeRequest(
					tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(fromDrive),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(toSlot)
					);

			alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.request", StringUtils.toString(unloadCartridgeRequest));
			TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			try {
				move(Lang.get("services.tape.cartridge.move.unload"), 
						library, fromDrive, toSlot, cartridge, request,
						() -> {
							return pluginService.unloadCartridge(unloadCartridgeRequest);
						});
			} catch (Throwable moveError) {
				// The move reported a failure, but the cartridge may still have reached a slot;
				// if a scan proves it, go on with that slot.
				TapeLibrarySlot reachedSlot = null;
				try {
					reachedSlot = findSlotHoldingUnloadedCartridge(
							pluginService, library, fromDrive, toSlot, cartridge, request, moveError);
					if (reachedSlot != null && !reachedSlot.equals(toSlot)) {
						LockContainer slotLock = tapeLibraryOperationService.lockExclusiveContainer(
								reachedSlot, lockOwner, lockReason);
						// Merged before the grant check, so whatever part of the lock was granted
						// is still released in the finally block.
						locks = LockContainer.mergeSuccessfulLocks(locks, slotLock);
						if (!slotLock.areAllGranted()) {
							reachedSlot = null;
						}
					}
					// A granted lock does not mean the slot is free of another cartridge's record.
					if (reachedSlot != null && !isSlotFreeFor(reachedSlot, cartridge)) {
						reachedSlot = null;
					}
				} catch (Throwable reconcileError) {
					alerter.error(reconcileError);
					reachedSlot = null;
				}
				if (reachedSlot == null) {
					// Handled by the outer catch: the cartridge record is updated as a failed move
					// and an alert is built.
					throw moveError;
				}
				alerter.l7warn(prefixedBy(library, fromDrive, reachedSlot, cartridge), 
						"services.tape.cartridge.unload.completed.despite.error", Utils.getDescription(moveError));				
				// From here on the slot the scan found replaces the requested one. The recorded
				// unload and the mail-slot check both use it.
				toSlot = reachedSlot;
			}

			cartridge = tapeCartridgeService.unloadCartridge(cartridge, 
					fromDrive, 
					toSlot, 
					(request.getErrorAction() == null) || ErrorInfoRequest.ACTION.MOVE == request.getErrorAction()
					);

			// Check for interruption
			if (isStopped(request.getStopListener())) {
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.stopped", getStoppedReason(request.getStopListener()));
			}

			// Check cartridge on success
			if (toSlot.getType() == TapeLibrarySlot.TYPE.MAIL_SLOT) {
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.to.mail.slot");
				GetSlotInfoRequest slotInfoReq = tapeLibraryPluginService.getPluginGetSlotInfoRequest(toSlot);
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.library.get.slot.info.requests", StringUtils.toString(slotInfoReq));
				GetSlotInfoResponse slotInfoRes = pluginService.getSlotInfo(slotInfoReq);
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.library.get.slot.info.response", StringUtils.toString(slotInfoRes));
				 
				// The slot is empty right after the unload, so the cartridge is taken as removed.
				// It is marked offline at the library's default offline location, or at no
				// location if the library has none.
				if (slotInfoRes.isEmptySlot()) {
					TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null ? null : gr.reattach(library.getDefaultOfflineLocation());
					cartridge = tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
					alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.archived", StringUtils.toString(cartridge));
				}
			} else {
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.finish", 
						Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds());
			}
		} catch (Throwable t) {
			alerter.l7error(prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.failed", Utils.getDescription(t));
			alerter.error(t);
			// Update the record in the database
			boolean isDiscovering = (ErrorInfoRequest.ACTION.CREATE == request.getErrorAction())
					|| (ErrorInfoRequest.ACTION.ATTACH == request.getErrorAction())
					|| (ErrorInfoRequest.ACTION.REFRESH == request.getErrorAction());
					
			if (request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN) {
				cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
			}

			// Prepare alert based on input parameters
			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromDrive, toSlot, cartridge,
					(request.getErrorAction() != null) && !isDiscovering ? 
							request.getErrorAction() : ErrorInfoRequest.ACTION.MOVE
					);

			// Raise alarm if not silent
			if (!request.isSilent() && (request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN)) {
				createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
			}

			// Throw exception
			throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
		} finally {
			// Only the operation registered by this call is removed. A reused one stays
			// registered.
			if (!hasOperationAlready) {
				operationService.unregister(operation);
			}
			
			// Free resources
			lockService.unlock(locks);
		}
	}
	
	/**
	 * Works out where the cartridge ended up after a failed unload.
	 *
	 * <p>The library is scanned repeatedly within the time budget. A scan that finds the cartridge
	 * in a slot resolves it to a slot of the library; a final verdict, an interruption or an
	 * exhausted budget give no slot. Every scan is reported to the operator.
	 *
	 * @param pluginService live plug-in of the affected library
	 * @param library affected library
	 * @param fromDrive drive the cartridge came out of
	 * @param toSlot slot that was requested, may be null
	 * @param cartridge affected cartridge
	 * @param request request being processed, provides the job
	 * @param moveError reported outcome of the failed move
	 * @return slot actually holding the cartridge, null if reconciliation could not prove it
	 * @throws Throwable if error occurred
	 */
	TapeLibrarySlot findSlotHoldingUnloadedCartridge(TapeLibraryService pluginService,
					TapeLibrary library, @N TapeLibraryDrive fromDrive, @N TapeLibrarySlot toSlot,
					TapeCartridge cartridge, UnloadTapeCartridgeRequest request, Throwable moveError)
					throws Throwable {
		String barcode = cartridge.getBarcode();
		// Nothing to reconcile for a cleaning request, an unknown source drive, target slot or
		// barcode, or an unavailable transporter.
		if (request.getErrorAction() == ErrorInfoRequest.ACTION.ClEAN
				|| fromDrive == null || fromDrive.getIndex() == null || toSlot == null
				|| StringUtils.isEmptyWithTrim(barcode)
				|| isTransporterUnavailable(moveError)) {
			// A null result makes the caller rethrow the original move error.
			return null;
		}
		
		long start = nowMillis();
		long deadline = start + RECONCILE_BUDGET_MILLIS;
		int scans = 0;
		String lastResult = null;
		// The deadline is checked only between scans. A single scan may itself wait up to
		// SCAN_TIMEOUT_SECONDS (600 s), so the total time can go well past
		// RECONCILE_BUDGET_MILLIS.
		while (nowMillis() < deadline) {
			scans++;
			ScanVerdict verdict = scanOnce(pluginService, library, fromDrive, toSlot, cartridge);
			if (verdict.kind == ScanVerdict.Kind.FOUND) {
				TapeLibrarySlot slot = resolveReachedSlot(library, toSlot, request, verdict);
				if (slot == null) {
					alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), 
							"services.tape.cartridge.unload.reconcile.rejected", 
							scans, "the cartridge is in " + verdict.hitType + " " + verdict.hitIndex 
							+ ", which this request may not accept");
				}
				// A null slot here also makes the caller rethrow the move error.
				return slot;
			}
			if (verdict.kind == ScanVerdict.Kind.FINAL) {
				// A final verdict will not change on another scan.
				alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), 
						"services.tape.cartridge.unload.reconcile.rejected", scans, verdict.reason);
				return null;
			}
			lastResult = verdict.reason;
			
			// Pause only if a full pause still ends before the deadline. With a 30 000 ms budget,
			// a 5 000 ms pause and near-instant scans, scans run at 0, 5, 10, 15, 20 and 25 s; at
			// 25 s, 25 + 5 >= 30, so the loop stops after six scans.
			if (nowMillis() + RESCAN_PAUSE_MILLIS >= deadline) {
				break;
			}
			alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), 
					"services.tape.cartridge.unload.reconcile.rescan", scans, verdict.reason);
			try {
				pause(RESCAN_PAUSE_MILLIS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller. Returning null makes the caller
				// rethrow the move error.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		alerter.l7warn(prefixedBy(library, fromDrive, toSlot, cartridge), 
				"services.tape.cartridge.unload.reconcile.inconclusive", 
				(nowMillis() - start) / 1000, scans, lastResult);
		return null;
	}
	
	/**
	 * Performs one reconciliation scan of the library.
	 *
	 * @param pluginService live plug-in of the affected library
	 * @param library affected library
	 * @param fromDrive drive the cartridge came out of
	 * @param toSlot slot that was requested
	 * @param cartridge affected cartridge
	 * @return verdict of the scan
	 */
	private ScanVerdict scanOnce(TapeLibraryService pluginService, TapeLibrary library,
					TapeLibraryDrive fromDrive, TapeLibrarySlot toSlot, TapeCartridge cartridge) {
		GetLibraryInfoResponse libraryInfo;
		try {
			libraryInfo = pluginService.getLibraryInfo(new GetLibraryInfoRequest()
					.setTimeoutSeconds(SCAN_TIMEOUT_SECONDS));
		} catch (Throwable scanError) {
			String description = Utils.getDescription(scanError);
			// A scan not sent or rejected is worth repeating; any other failure is final.
			return isRetryableScanFailure(scanError) 
					? ScanVerdict.transientResult("scan failed: " + description)
					: ScanVerdict.finalResult("scan not answered: " + description);
		}
		alerter.l7info(prefixedBy(library, fromDrive, toSlot, cartridge), 
				"services.tape.library.get.info.response", StringUtils.toString(libraryInfo));
		// Unboxing the drive index is safe because findSlotHoldingUnloadedCartridge returns early
		// on a null index.
		return classifyScan(libraryInfo, fromDrive.getIndex(), cartridge.getBarcode());
	}
	
	/**
	 * Decides from the reported library state where the expected cartridge is.
	 *
	 * A source drive that is not reported or still reported full, or a barcode that is not
	 * reported, gives a transient verdict; a barcode reported more than once or in a drive
	 * gives a final one.
	 *
	 * @param libraryInfo live carousel report
	 * @param fromDriveIndex index of the drive the cartridge came out of
	 * @param barcode barcode of the expected cartridge
	 * @return verdict of the scan
	 */
	static ScanVerdict classifyScan(GetLibraryInfoResponse libraryInfo, int fromDriveIndex, 
					String barcode) {
		// The order matters. While the source drive is missing from the report or still reported
		// full, the verdict stays transient, even if the barcode also shows up in a slot.
		if (!libraryInfo.getReportedDrives().contains(fromDriveIndex)) {
			return ScanVerdict.transientResult("drive " + fromDriveIndex + " not reported");
		}
		if (libraryInfo.getOccupiedDrives().containsKey(fromDriveIndex)) {
			return ScanVerdict.transientResult("drive " + fromDriveIndex + " still reported full");
		}
		// count every place reporting the barcode
		List<Integer> normalSlotHits = indexesHoldingBarcode(libraryInfo.getOccupiedNormalSlots(), barcode);
		List<Integer> mailSlotHits = indexesHoldingBarcode(libraryInfo.getOccupiedMailSlots(), barcode);
		// The source drive is known to be empty here, so any drive hit is a different drive.
		int driveHits = indexesHoldingBarcode(libraryInfo.getOccupiedDrives(), barcode).size();
		int hits = driveHits + normalSlotHits.size() + mailSlotHits.size();
		if (hits == 0) {
			// not reported anywhere yet: scan again
			return ScanVerdict.transientResult("barcode not reported");
		}
		// More than one hit is final. For example, a barcode in normal slot 12 and in mail slot 3
		// gives "barcode reported 2 times", and no slot is chosen.
		if (hits > 1) {
			return ScanVerdict.finalResult("barcode reported " + hits + " times");
		}
		// the cartridge is in a drive, not in a slot: nothing to record
		if (driveHits == 1) {
			return ScanVerdict.finalResult("barcode reported in another drive");
		}
		// Exactly one hit remains, and it is in a slot. Barcode only in normal slot 12 gives
		// FOUND(NORMAL_SLOT, 12).
		return normalSlotHits.isEmpty() 
				? ScanVerdict.found(TapeLibrarySlot.TYPE.MAIL_SLOT, mailSlotHits.get(0))
				: ScanVerdict.found(TapeLibrarySlot.TYPE.NORMAL_SLOT, normalSlotHits.get(0));
	}
	
	/**
	 * Maps the slot a scan found the cartridge in onto a slot of the library: the requested
	 * slot itself or, for a job, the only normal slot with the found index.
	 *
	 * @param library affected library
	 * @param toSlot slot that was requested
	 * @param request request being processed, provides the job
	 * @param found verdict with kind set to {@link ScanVerdict.Kind#FOUND}
	 * @return slot holding the cartridge, null if the request may not accept it
	 * @throws Throwable if error occurred
	 */
	private TapeLibrarySlot resolveReachedSlot(TapeLibrary library, TapeLibrarySlot toSlot,
					UnloadTapeCartridgeRequest request, ScanVerdict found) throws Throwable {
		// The requested slot is accepted for any request. Any other slot is accepted only for a
		// job, only if it is a normal slot, and only if its index matches exactly one slot.
		if (toSlot.getType() == found.hitType && Objects.equals(toSlot.getIndex(), found.hitIndex)) {
			return toSlot;
		}
		if (request.getJob() != null && found.hitType == TapeLibrarySlot.TYPE.NORMAL_SLOT) {
			TapeLibrarySlot hitSlot = null;
			for (TapeLibrarySlot slot : tapeLibraryService.getSlots(library, request.isDesiredValue())) {
				if (slot.getType() == TapeLibrarySlot.TYPE.NORMAL_SLOT
						&& Objects.equals(slot.getIndex(), found.hitIndex)) {
					// more than one slot with that index: ambiguous
					if (hitSlot != null) {
						// Two slots share the found index, so the cartridge cannot be placed.
						return null;
					}
					hitSlot = slot;
				}
			}
			return hitSlot;
		}
		return null;
	}
	
	/**
	 * Tells if the scan failure, or one of its causes, says the scan was not sent or was
	 * rejected, so that another scan may succeed.
	 *
	 * @param error scan failure
	 * @return true if the scan may be repeated
	 */
	static boolean isRetryableScanFailure(Throwable error) {
		for (Throwable current = error; current != null; current = current.getCause()) {
			// The first ActionException in the cause chain decides the result. Deeper causes are
			// not looked at.
			if ((Object) current instanceof ActionException) {
				ActionException.Disposition disposition = ((ActionException) (Object) current).getDisposition();
				return disposition == ActionException.Disposition.NOT_SENT
						|| disposition == ActionException.Disposition.REJECTED;
			}
			// Stops at a cause that refers to itself.
			if (current.getCause() == current) {
				break;
			}
		}
		return false;
	}
	
	/**
	 * Tells if the cartridge may be recorded in that slot: neither the cartridge recorded for
	 * the slot nor the one inserted in it may be another cartridge.
	 *
	 * @param slot slot the reconciliation wants to record the cartridge in
	 * @param cartridge affected cartridge
	 * @return true if the cartridge may occupy the slot
	 * @throws Throwable if error occurred
	 */
	boolean isSlotFreeFor(TapeLibrarySlot slot, TapeCartridge cartridge) throws Throwable {
		TapeCartridge recorded = tapeCartridgeService.getInsertedCartridgeInSlot(slot);
		// Another cartridge is recorded for this slot, so this cartridge may not be recorded there
		// too.
		if (recorded != null && !Objects.equals(recorded.getId(), cartridge.getId())) {
			return false;
		}
		// Checked a second time against the reattached slot. A slot that cannot be reattached
		// counts as holding no cartridge.
		TapeLibrarySlot freshSlot = gr.reattach(slot);
		TapeCartridge inserted = freshSlot == null ? null : freshSlot.getInsertedCartridge();
		return (inserted == null) || Objects.equals(inserted.getId(), cartridge.getId());
	}
	
	/**
	 * Monotonic millisecond counter.
	 *
	 * @return monotonic millisecond counter
	 */
	long nowMillis() {
		// Based on System.nanoTime, so wall-clock changes do not stretch or cut the budget. Only
		// differences between two readings mean anything.
		return System.nanoTime() / 1_000_000L;
	}
	
	/**
	 * Pauses the thread.
	 *
	 * @param millis pause in milliseconds
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
	
	/**
	 * Indexes of the slots that report the expected barcode, in the iteration order of the map.
	 *
	 * @param occupied occupied slots reported by the library (index -> barcode)
	 * @param barcode barcode of the expected cartridge
	 * @return indexes of the slots holding the barcode
	 */
	private static List<Integer> indexesHoldingBarcode(Map<Integer, String> occupied, String barcode) {
		List<Integer> indexes = new ArrayList<>();
		for (Map.Entry<Integer, String> entry : occupied.entrySet()) {
			// Reported barcodes are trimmed before comparison. The expected barcode is used as it
			// is, and the caller has already rejected an empty one.
			if ((entry.getValue() != null) && barcode.equals(entry.getValue().trim())) {
				indexes.add(entry.getKey());
			}
		}
		return indexes;
	}
	
	/**
	 * Tells if the reported failure, or one of its causes, says the transporter is unavailable.
	 *
	 * @param error reported error
	 * @return true if the transporter is unavailable
	 */
	private static boolean isTransporterUnavailable(Throwable error) {
		for (Throwable current = error; current != null; current = current.getCause()) {
			if (current instanceof TapeException 
					&& (TapeConstants.REASON.TRANSPORTER_UNAVAILABLE == ((TapeException) current).getReason())) {
				return true;
			}
			if (current.getCause() == current) {
				break;
			}
		}
		return false;
	}
	
	/**
	 * Classified outcome of a single reconciliation scan.
	 */
	static final class ScanVerdict {

		enum Kind {
			/**
			 * The cartridge was reported in a slot.
			 */
			FOUND, 
			/**
			 * Repeating the scan can bring a better reading.
			 */
			TRANSIENT, 
			/**
			 * The reading will not change.
			 */
			FINAL
		}
		
		/**
		 * Kind of the verdict.
		 */
		final Kind kind;
		
		/**
		 * Slot type holding the cartridge (valid for {@link Kind#FOUND} only).
		 */
		final TapeLibrarySlot.TYPE hitType;
		
		/**
		 * Slot index holding the cartridge (valid for {@link Kind#FOUND} only).
		 */
		final int hitIndex;
		
		/**
		 * Human readable reason of the verdict.
		 */
		final String reason;

		private ScanVerdict(Kind kind, TapeLibrarySlot.TYPE hitType, int hitIndex, String reason) {
			this.kind = kind;
			this.hitType = hitType;
			this.hitIndex = hitIndex;
			this.reason = reason;
		}
		
		/**
		 * Builds a verdict with kind set to {@link Kind#FOUND}, saying the cartridge was reported in
		 * a slot of the given type and index.
		 *
		 * @param hitType slot type holding the cartridge
		 * @param hitIndex slot index holding the cartridge
		 * @return verdict with kind set to found
		 */
		static ScanVerdict found(TapeLibrarySlot.TYPE hitType, int hitIndex) {
			return new ScanVerdict(Kind.FOUND, hitType, hitIndex, null);
		}
		
		/**
		 * Builds a verdict with kind set to {@link Kind#TRANSIENT}, saying another scan may bring
		 * a better reading.
		 *
		 * @param reason human readable reason of the verdict
		 * @return verdict with kind set to transient
		 */
		static ScanVerdict transientResult(String reason) {
			// -1 marks "no slot". Only FOUND verdicts carry a real index.
			return new ScanVerdict(Kind.TRANSIENT, null, -1, reason);
		}
		
		/**
		 * Builds a verdict with kind set to {@link Kind#FINAL}, saying the reading will not change.
		 *
		 * @param reason human readable reason of the verdict
		 * @return verdict with kind set to final, saying the reading will not change
		 */
		static ScanVerdict finalResult(String reason) {
			return new ScanVerdict(Kind.FINAL, null, -1, reason);
		}
	}
}
