/*
 * Loads a tape cartridge into a library drive when it sits in a slot, waits until the drive
 * reports it, scans its contents through the library plugin and records the result on the
 * cartridge. The run method registers an activity operation, marks the cartridge as scanning, then
 * locks library resources and reads from the returned locks which drive to use and whether another
 * cartridge must be unloaded first. After a scan outside a job, a cartridge that came from a slot
 * is unloaded back. Failures are sorted into stopped, duplicate or other, each with its own status
 * update and event, and are rethrown as TapeLibraryServiceException. The finally block then runs a
 * three-stage cleanup: it may return the cartridge, it unregisters the operation and it clears the
 * queue entry.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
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
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Load and scan tape cartridge operation
 *
 */
@Component("LibraryScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /** Readiness timeout: wait for the drive to become ready (max 2 h). */
    private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;                                             // 2 hours

    /** Readiness poll: getDriveInfo poll interval (15 sec). */
    private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;                                         // 15 sec

    /** Max attempts for reading a cartridge identity that is still unreadable after a load. */
    private static final int IDENTITY_READ_MAX_ATTEMPTS = 2;

    /**
     * Run operation
     *
     * @param request (with cartridge and optional job)
     *
     * @throws TapeLibraryServiceException when issue occurs with tape library or tape drive
     * @throws TapeCartridgeServiceException when issue occurs with tape cartridge
     */
    public void run(ScanTapeCartridgeRequest request)
    throws TapeLibraryServiceException, TapeCartridgeServiceException {

        // Start time, used only for the elapsed seconds in the finish log.
        DateTime start = DatetimeUtils.getCurrentDatetime();
        // Stays null until locking returns, and the queue cleanup in the finally block receives
        // whatever value it holds at exit.
        LockContainer lockContainer = null;

        // A null cartridge is rejected here, before the try block, so nothing is registered,
        // locked or cleaned up for it.
        TapeCartridge tapeCartridge = gr.reattach(request.getTapeCartridge());
        if (tapeCartridge == null) {
            throw new IllegalArgumentException(com.company.product.services.i18n.Lang.get("common.no.item"));
        }
        // The owning library is used for locking, for the plugin lookup and as a log prefix
        // throughout.
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(tapeCartridge);

        // These variables are declared outside the try so the catch and finally blocks see how far
        // the operation got; initialDrive comes either from the container or from the drive lock.
        TapeLibraryDrive initialDrive = null;
        TapeLibrarySlot initialSlot = null;
        TapeCartridge destinationTapeCartridge = null;
        TapeLibrarySlot destinationSlot = null;
        TapeLibrarySlot slot = null;
        LoadTapeCartridgeRequest loadTapeCartridgeRequest = null;
        // Set only after a successful unload back to the slot, so cleanup stage 1 does not return
        // the cartridge a second time.
        boolean cartridgeRestoredOnScanFinished = false;

        String tapeCartridgeName = CommonUtils.getNoneOnEmptyName(tapeCartridge);
        // One random id links the operation and its started, succeeded, stopped and failed events.
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;

        // Becomes true only after registerUnique returns, so a DuplicateOperationException thrown
        // by that call leaves it false; the catch block and cleanup stage 3 both read it.
        boolean serviceOperationRegistered = false;

        try {
            // The current container is either a slot, which needs a load, or a drive, which is
            // used as is; null means offline and is handled by the catch block like any other
            // failure.
            TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(tapeCartridge);
            if (container == null) {
                throw new TapeLibraryServiceException(com.company.product.services.i18n.Lang.toKey("services.tape.cartridge.offline"));
            }
            if (container instanceof TapeLibraryDrive) {
                initialDrive = (TapeLibraryDrive)container;
            }
            alerter.l7info(Options.prefixedBy(library, tapeCartridge), "services.tape.cartridge.scan.starts", request.getInitiator(), StringUtils.toString(tapeCartridge));
            ProgressListener pl = getProgressListener();
            // The operation carries the progress listener whose stop flag is polled by
            // checkStoppedActivity and by the plugin calls below.
            operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.scan.operation", tapeCartridgeName), tapeCartridge, TapeActivityOperation.TYPE.SCAN, pl);
            operationService.registerUnique(InventoryTypeService.toVid(tapeCartridge), operation);
            serviceOperationRegistered = true;
            // Status is set to SCANNING before locking and set again once the cartridge is in the
            // drive.
            tapeCartridge = tapeCartridgeService.updateStatus(tapeCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.scan.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            // With a queue registration, locking goes through the registered queue entry; cleanup
            // stage 3 makes the same choice when it clears the queue.
            if (request.hasQueueRegistration()) {
                lockContainer = tapeLibraryOperationService.findAndLockResourcesForRegisteredOperation(
                        library, container, lockOwner, lockReason, tapeCartridge, "scan", pl, request.getQueueRegistration());
            } else {
                lockContainer = tapeLibraryOperationService.findAndLockResourcesForOperation(
                        library, container, lockOwner, lockReason, tapeCartridge, "scan", pl);
            }
            alerter.l7info(Options.prefixedBy(library, tapeCartridge), "services.tape.cartridge.scan.locks.info", CommonUtils.toStringCollection(lockContainer.getLocks()));

            if (container instanceof TapeLibrarySlot) {
                // load cartridge in drive
                slot = (TapeLibrarySlot) container;
                initialSlot = slot;
                // A mail slot is not kept as the destination, so the unload back after the scan
                // gets a null destination slot.
                destinationSlot = (TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType()) ? null : slot;

                TapeLibrarySlot destination = null;
                // Each lock is resolved to its inventory item: a slot other than the source is
                // where a foreign cartridge goes, a drive lock gives the drive to use, and a
                // cartridge other than this one is the foreign cartridge now in that drive; if
                // several match, the last one wins.
                for (LockResult lockResult : lockContainer.getLocks()) {
                    Identifiable resource = InventoryUtils.get(gr, InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));
                    if (resource instanceof TapeLibrarySlot) {
                        TapeLibrarySlot resourceSlot = (TapeLibrarySlot) resource;
                        if (!resourceSlot.getId().equals(slot.getId())) {
                            destination = resourceSlot;
                        }
                    } else if (resource instanceof TapeLibraryDrive) {
                        initialDrive = (TapeLibraryDrive) resource;
                    } else if (resource instanceof TapeCartridge) {
                        TapeCartridge resourceTapeCartridge = (TapeCartridge) resource;
                        if (!resourceTapeCartridge.getId().equals(tapeCartridge.getId())) {
                            destinationTapeCartridge = resourceTapeCartridge;
                        }
                    }
                }

                // No foreign cartridge in the locked drive, so this cartridge is loaded directly
                // and a stop request is checked right after the load.
                if (destinationTapeCartridge == null) {
                    loadTapeCartridgeRequest = LoadTapeCartridgeRequest.createRequestForOperation(tapeCartridge, initialDrive.getIndex(), ErrorInfoRequest.ACTION.SCAN);
                    loadTapeCartridgeOperation.run(loadTapeCartridgeRequest);
                    checkStoppedActivity(operation);
                } else {
                    // unload alien tape cartridge
                    UnloadTapeCartridgeRequest alienUnloadRequest = UnloadTapeCartridgeRequest.createRequestForOperation(destinationTapeCartridge, destination, ErrorInfoRequest.ACTION.SCAN);
                    // The foreign cartridge is moved to the other locked slot first, so the drive
                    // is free for this cartridge.
                    unloadTapeCartridgeOperation.run(alienUnloadRequest);

                    // reload drive after unload
                    initialDrive = gr.reattach(initialDrive);

                    loadTapeCartridgeRequest = LoadTapeCartridgeRequest.createRequestForOperation(tapeCartridge, initialDrive.getIndex(), ErrorInfoRequest.ACTION.SCAN);
                    loadTapeCartridgeOperation.run(loadTapeCartridgeRequest);
                }
            }

            // The started event is sent only once the cartridge is in a drive.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeStartedEvent(tapeCartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
            tapeCartridge = tapeCartridgeService.updateStatus(tapeCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            // get drive info
            TapeLibraryService libraryService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            // The same plugin drive identifier is used for the drive-info call and for the scan
            // request.
            PluginTapeDriveIdentifier tapeDriveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(initialDrive);

            checkStoppedActivity(operation);
            // The stop callback lets the plugin call end early when the operation is stopped.
            GetDriveInfoRequest getDriveInfoRequest = new GetDriveInfoRequest(tapeDriveIdentifier).setConfirmEmptyDrive(true);
            getDriveInfoRequest.setStopCheckCallback(pl::isStopped);
            // Copies that are effectively final, needed because the lambdas below cannot capture
            // initialDrive and tapeCartridge, which are reassigned.
            TapeLibraryDrive loadTapeCartridgeDrive = initialDrive;
            TapeCartridge loadTapeCartridge = tapeCartridge;
            // Takes the drive-info call, a predicate that is true when the reported cartridge's
            // identity read outcome is UNREADABLE, the 7200-second readiness limit, the 15-second
            // poll interval, at most 2 identity-read attempts, separate log callbacks for
            // calibration and identity retries, and Thread::sleep as the wait.
            GetDriveInfoResponse getDriveInfoResponse = TapeCalibrationRetry.executeWithReadinessRetry(
                    () -> libraryService.getDriveInfo(getDriveInfoRequest),
                    response -> null != response.getCartridge()
                            && TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == response.getCartridge().getIdentityReadOutcome(),
                    pl,
                    TAPE_DRIVE_READY_TIMEOUT_SEC,
                    TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
                    IDENTITY_READ_MAX_ATTEMPTS,
                    () -> alerter.l7info(Options.prefixedBy(library, loadTapeCartridgeDrive, loadTapeCartridge),
                            "services.tape.cartridge.scan.calibrating", TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    () -> alerter.l7info(Options.prefixedBy(library, loadTapeCartridgeDrive, loadTapeCartridge),
                            "services.tape.cartridge.identity.read.retry", TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep);
            alerter.l7info(Options.prefixedBy(library, initialDrive, tapeCartridge),
                    "services.tape.library.get.drive.info.response", StringUtils.toString(getDriveInfoResponse));

            checkStoppedActivity(operation);
            // Compares the stored cartridge with what the drive reported and returns the cartridge
            // to scan; a result with no uuid skips the scan.
            tapeCartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(library, initialDrive, tapeCartridge, getDriveInfoResponse.getCartridge());

            if (tapeCartridge.getUuid() != null) {
                // scan tape cartridge
                ScanCartridgeRequest scanCartridgeRequest = new ScanCartridgeRequest(
                        tapeCartridge.getUuid(),
                        tapeDriveIdentifier);

                // 0% - 100%
                ProgressListener progressListener = pl.withSpan(0, 100);
                // Plugin progress is mapped onto the span from 0 to 100 of the operation's
                // listener.
                scanCartridgeRequest.setProgressListener(progressListener::report);
                scanCartridgeRequest.setStopCheckCallback(pl::isStopped);

                alerter.l7info(Options.prefixedBy(library, initialDrive, tapeCartridge), "services.tape.cartridge.scan.requests", StringUtils.toString(scanCartridgeRequest));
                ScanCartridgeResponse scanCartridgeResponse = libraryService.scanCartridge(scanCartridgeRequest);
                alerter.l7info(Options.prefixedBy(library, initialDrive, tapeCartridge), "services.tape.cartridge.scan.response", String.valueOf(scanCartridgeResponse));

                checkStoppedActivity(operation);
                // Checks that the scanned cartridge was actually read before its data is stored.
                tapeCartridgeDiscoverService.checkScannedCartridgeWasRead(library, initialDrive, tapeCartridge, scanCartridgeResponse.getCartridge());
                // The true flag records a completed scan with the returned cartridge data and
                // backup objects; the branch without a uuid passes nulls and false.
                tapeCartridge = tapeCartridgeService.updateOnScanFinished(tapeCartridge, scanCartridgeResponse.getCartridge(), scanCartridgeResponse.getBackupObjects(), true);
            } else {
                // A cartridge without a uuid is not scanned, yet the run still ends with a
                // succeeded event.
                alerter.l7info(Options.prefixedBy(library, initialDrive, tapeCartridge), "services.tape.cartridge.scan.cancel", StringUtils.toString(tapeCartridge));
                tapeCartridge = tapeCartridgeService.updateOnScanFinished(tapeCartridge, null, null, false);
            }

            // The succeeded event is sent before the cartridge goes back, so a failed return does
            // not turn the scan into a failure.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeSucceededEvent(tapeCartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
            try {
                // The cartridge is returned only when a drive is known, no job owns the run and
                // the cartridge came from a slot; job runs leave it in the drive.
                if (initialDrive != null && request.getJob() == null && initialSlot != null) {
                    UnloadTapeCartridgeRequest unloadTapeCartridgeRequest = UnloadTapeCartridgeRequest.createRequestForOperation(tapeCartridge, destinationSlot, ErrorInfoRequest.ACTION.SCAN);
                    unloadTapeCartridgeOperation.run(unloadTapeCartridgeRequest);
                    // Set only after the unload returns, so a failed unload leaves cleanup stage 1
                    // free to attempt the return.
                    cartridgeRestoredOnScanFinished = true;
                    initialDrive = gr.reattach(initialDrive);
                }
            } catch (Throwable rthErr) {
                // Errors while returning the cartridge are logged and swallowed, which keeps the
                // scan's success.
                alerter.error(rthErr);
            }
            // Elapsed time is whole seconds since start; a run that began 200 seconds earlier logs
            // 200.
            alerter.l7info(Options.prefixedBy(library, initialDrive, tapeCartridge), "services.tape.cartridge.scan.finished", CommonUtils.getNoneOnEmptyName(tapeCartridge), Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(tapeCartridge));
        } catch (Throwable throwable) {
            // Catches every Throwable, Errors included, and always ends by throwing
            // TapeLibraryServiceException.
            alerter.l7error(Options.prefixedBy(library, initialDrive, tapeCartridge), "services.tape.cartridge.scan.failed", CommonUtils.getNoneOnEmptyName(tapeCartridge), Utils.getDescription(throwable));
            alerter.error(throwable);
            String alert;
            // A stop can arrive as either stopped-exception type or as a TapeException whose
            // reason is CALL_STOPPED.
            boolean stopped = throwable instanceof StoppedTapeOperationException || throwable instanceof StoppedActionException
                    || throwable instanceof TapeException && TapeConstants.REASON.CALL_STOPPED == ((TapeException) throwable).getReason();
            // Evaluated as (registered and duplicate) or stopped, so a duplicate thrown by
            // registerUnique itself leaves the cartridge status untouched.
            if (serviceOperationRegistered && throwable instanceof DuplicateOperationException || stopped) {
                // reset status to online for a duplicate or stopped operation
                tapeCartridge = tapeCartridgeService.updateStatus(tapeCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }
            if (stopped) {
                // The stopped event takes its cartridge and uuid from the registered operation and
                // raises no alarm.
                TapeLibraryScanCartridgeStoppedEvent stoppedEvent = new TapeLibraryScanCartridgeStoppedEvent(operation.getTapeCartridge(), operation.getUuid(), request.getInitiator(), request.getInitiatorUser());
                alert = stoppedEvent.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE, stoppedEvent);
            } else if (throwable instanceof DuplicateOperationException) {
                // A duplicate only reports the exception text: no failure state and no alarm.
                alert = Utils.getDescription(throwable);
                alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeFailedEvent(tapeCartridge, operationUuid, alert, request.getInitiator(), request.getInitiatorUser()));
            } else {
                // Other failures are turned into alert and alarm text for the scan action; the
                // slot argument is passed as null.
                ErrorInfoResponse errorInfo = getErrorInfo(throwable, request.getJob(), library, initialDrive, null, tapeCartridge, ErrorInfoRequest.ACTION.SCAN);
                alert = errorInfo.getAlert();
                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(throwable, errorInfo.getAlarm());
                // A cartridge whose identifier differs keeps its state and is not marked failed.
                if (!(throwable instanceof TapeCartridgeDiffIdentifierException)) {
                    tapeCartridge = tapeCartridgeService.updateOnFailedAction(tapeCartridge, stateInfo);
                }
                // Move failures skip the cartridge alarm but still produce the failed event.
                if (!(throwable instanceof TapeLibraryMoveCartridgeException)) {
                    createCartridgeAlarm(stateInfo, errorInfo.getAlarm(), getAlarmSource(request.getJob()));
                }
                alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryScanCartridgeFailedEvent(tapeCartridge, operationUuid, errorInfo.getAlarmDescription(), request.getInitiator(), request.getInitiatorUser()));
            }
            // The caller gets only the alert text as message; the original throwable was logged
            // above.
            throw new TapeLibraryServiceException(alert);
        } finally {
            // The finally block copies the state at exit into final variables so the cleanup
            // lambdas can use it.
            TapeActivityOperation operationFinal = operation;
            TapeLibrary libraryFinal = library;
            TapeCartridge cartridgeFinal = tapeCartridge;
            LockContainer lockContainerFinal = lockContainer;
            boolean registeredFinal = serviceOperationRegistered;
            LoadTapeCartridgeRequest loadTapeCartridgeRequestFinal = loadTapeCartridgeRequest;
            TapeLibraryDrive initialDriveFinal = initialDrive;
            TapeLibrarySlot destinationSlotFinal = destinationSlot;
            boolean cartridgeRestoredOnScanFinishedFinal = cartridgeRestoredOnScanFinished;
            // True only when the cartridge started in a slot, which is the only case where a load
            // can have moved it.
            boolean sourceSlotRegisteredFinal = initialSlot != null;
            runCleanup(
                    // stage 1: return a loaded cartridge to its slot unless it was already restored
                    () -> {
                        // The cartridge is returned only when the load really issued a move, no
                        // earlier unload succeeded, it came from a slot and no job owns the run.
                        if (loadTapeCartridgeRequestFinal != null && loadTapeCartridgeRequestFinal.isMoveIssued()
                                && !cartridgeRestoredOnScanFinishedFinal && sourceSlotRegisteredFinal && request.getJob() == null) {
                            restoreCartridgeAfterFailure(libraryFinal, initialDriveFinal, cartridgeFinal, destinationSlotFinal, ErrorInfoRequest.ACTION.SCAN);
                        }
                    },
                    // stage 2: unregister operation
                    () -> operationService.unregister(operationFinal),
                    // stage 3: clear Operation from Queue
                    () -> {
                        // A queue-registered run clears only an entry it owns; otherwise the queue
                        // is cleared only if the operation had been registered.
                        if (request.hasQueueRegistration()) {
                            tapeLibraryOperationService.clearOperationInQueueIfOwned(libraryFinal, cartridgeFinal, lockContainerFinal, "scan", request.getQueueRegistration());
                        } else if (registeredFinal) {
                            tapeLibraryOperationService.clearOperationInQueue(libraryFinal, cartridgeFinal, lockContainerFinal, "scan");
                        }
                    });
        }
    }
}
