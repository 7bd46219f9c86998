/*
 * Scans the tape cartridge loaded in its assigned drive and records the result on the cartridge.
 * The run method first registers a unique tape activity and marks the cartridge as scanning. It
 * then locks the drive and the cartridge, polls the drive plugin for drive info until the drive is
 * ready and the tape identity is readable, and updates the cartridge from that info. If the
 * cartridge then has a UUID, the plugin scans it; otherwise a cancelled scan is stored. Failures
 * are turned into a reason, events and possibly an alarm, then rethrown. On every exit the finally
 * block hands unregistering and unlocking to runCleanup.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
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
 * The type Drive scan tape job operation.
 */
@Component("DriveScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeDriveOperation {

    /**
     * Maximum period (seconds) to keep polling the tape drive while it is not
     * yet ready.
     */
    private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;

    /**
     * Poll interval (seconds) between {@code getDriveInfo} attempts while the
     * tape drive is not yet ready.
     */
    private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

    /**
     * Maximum {@code getDriveInfo} probes spent re-reading the tape identity.
     */
    private static final int IDENTITY_READ_MAX_ATTEMPTS = 2;

    /**
     * Runs the operation.
     *
     * @param request Drive scan tape job request
     */
    public void run(final ScanTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        // Captured before any work, so the finished log's elapsed seconds include lock waits and
        // readiness polling.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Stays null until the drive lock is granted, so the finally block passes null locks when
        // a failure comes before locking.
        LockContainer finalLocks = null;

        // A missing cartridge throws before the try block, so no events are sent, no status
        // changes and no cleanup runs.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        if (cartridge == null) {
            throw new IllegalArgumentException(Lang.get("common.no.item"));
        }
        // The drive is found through the cartridge's assignment, outside the try block, so the
        // catch can still use it in its log prefixes.
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        // One UUID per run ties the started, succeeded and failed events of this scan together.
        final String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        // Set only after registerUnique returns, so the catch can tell whether this run's own
        // registration succeeded.
        boolean operationRegistered = false;

        try {
            // Logged before registration, so even a duplicate or rejected scan leaves a start
            // line.
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.starts",
                    request.getInitiator(), StringUtils.toString(cartridge));

            // The same listener is shared by the activity, the readiness retry and the plugin
            // scan, and its isStopped answers the plugin's stop checks.
            final ProgressListener progressListener = getProgressListener();
            operation = new TapeActivityOperation(
                    operationUuid,
                    Lang.get("services.tape.cartridge.scan.operation", cartridge.getId()),
                    cartridge,
                    TapeActivityOperation.TYPE.SCAN,
                    progressListener);
            // Uniqueness is keyed by the cartridge's inventory id; the catch gives
            // DuplicateOperationException its own branch, which sends a failed event but leaves
            // cartridge state and alarms alone.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);
            operationRegistered = true;

            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeStartedEvent(
                            cartridge,
                            operationUuid,
                            request.getInitiator(),
                            request.getInitiatorUser()
                    )
            );

            // Set status 'Scanning'
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            // One owner and one reason are used for both the drive lock and the cartridge lock.
            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.scan.lock.owner"));
            final LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            // The drive is locked before the cartridge, and the result is stored at once so the
            // drive lock is released even if the cartridge lock is refused.
            final LockContainer lockDrive = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
            finalLocks = lockDrive;
            LockUtils.assertLocked(finalLocks);

            // Stop checks sit between the blocking steps, so a stop request ends the run before
            // the next costly call.
            checkStoppedActivity(operation);

            // Ensure that cartridge was not locked by another activity
            final LockContainer lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(
                    cartridge,
                    lockOwner,
                    lockReason,
                    request.isBindToThread());
            // The merged container replaces the drive-only one, so cleanup releases both locks
            // together.
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
            checkStoppedActivity(operation);
            LockUtils.assertLocked(finalLocks);

            // Reloads the cartridge from the request once the locks are held, replacing the
            // instance returned by updateStatus.
            cartridge = gr.reattach(request.getTapeCartridge());

            // Drive Service by type
            final TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(
                    drive.getId());

            // Get cartridge info (need for get UUID)
            final GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.requests",
                    StringUtils.toString(infoRequest));

            // Call get info with a bounded poll while the drive is not ready, re-probing up to
            // IDENTITY_READ_MAX_ATTEMPTS times while the tape identity cannot be read.
            final TapeDrive scanDrive = drive;
            // Effectively final copies are needed for the logging lambdas, because drive and
            // cartridge are reassigned later.
            final TapeCartridge scanCartridge = cartridge;
            // The predicate asks for a re-probe only when the response has a cartridge whose
            // identity outcome is UNREADABLE or NO_MEDIUM. A response without a cartridge is
            // accepted as is. With a 7200 s limit and a 15 s interval, the drive can be polled up
            // to 480 times while not ready. The two callbacks log each readiness wait and each
            // identity retry, and Thread::sleep is passed in as the waiting step.
            final GetDriveInfoResponse infoResponse = TapeCalibrationRetry.executeWithReadinessRetry(
                    () -> pluginService.getDriveInfo(infoRequest),
                    res -> null != res.getCartridge() && isIdentityRereadNeeded(res.getCartridge().getIdentityReadOutcome()),
                    progressListener,
                    TAPE_DRIVE_READY_TIMEOUT_SEC,
                    TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
                    IDENTITY_READ_MAX_ATTEMPTS,
                    () -> alerter.l7info(Options.prefixedBy(scanDrive, scanCartridge), "services.tape.cartridge.scan.calibrating",
                            TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    () -> alerter.l7info(Options.prefixedBy(scanDrive, scanCartridge), "services.tape.cartridge.identity.read.retry",
                            TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep);
            // Logs the final response, whether or not its identity could be read.
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.response",
                    StringUtils.toString(infoResponse));

            // Checked again because the readiness wait can last up to two hours.
            checkStoppedActivity(operation);

            // Will update cartridge by info before scanning
            cartridge = tapeCartridgeDiscoverService
                    .checkAndUpdateBeforeScanning(drive, drive, cartridge, infoResponse.getCartridge());

            // Cancel scan if cartridge has no UUID
            if (cartridge.getUuid() != null) {
                // The scan is keyed by the cartridge UUID set by checkAndUpdateBeforeScanning;
                // when it is null, the else branch stores a finished scan with no results and a
                // false flag.
                final ScanCartridgeRequest scanRequest = new ScanCartridgeRequest(cartridge.getUuid());
                // Scope plugin progress to this activity's span
                final ProgressListener pluginPl = progressListener.withSpan(0, 100);
                // Plugin progress is reported through a span of 0 to 100 of the activity listener.
                scanRequest.setProgressListener(pluginPl::report);
                // Lets the plugin poll for a stop request during a long scan instead of only
                // between steps.
                scanRequest.setStopCheckCallback(progressListener::isStopped);
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.requests",
                        StringUtils.toString(scanRequest));
                final ScanCartridgeResponse scanResponse = pluginService.scanCartridge(scanRequest);
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.response",
                        String.valueOf(scanResponse));

                // A stop seen here ends the run before updateOnScanFinished, so the scan results
                // are not stored.
                checkStoppedActivity(operation);

                // Gets the scanned cartridge from the response before anything is saved; an
                // exception here goes to the catch without storing results.
                tapeCartridgeDiscoverService.checkScannedCartridgeWasRead(drive, drive, cartridge, scanResponse.getCartridge());

                // Stores the scanned cartridge data and backup objects with true, unlike the
                // cancelled path, which passes nulls and false.
                cartridge = tapeCartridgeService.updateOnScanFinished(
                        cartridge,
                        scanResponse.getCartridge(),
                        scanResponse.getBackupObjects(),
                        true);
            } else {
                // Reached when the cartridge still has no UUID after the pre-scan update.
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.cancel",
                        StringUtils.toString(cartridge));

                // Save cartridge service information
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, null, null, false);

            }

            // The success event is sent only after the cartridge update is persisted, on both the
            // scanned and the cancelled path.
            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeDriveScanCartridgeSucceededEvent(
                            cartridge,
                            operationUuid,
                            request.getInitiator(),
                            request.getInitiatorUser()
                    )
            );

            // Elapsed time is in whole seconds; for example, a start at 10:00:00 and a finish at
            // 10:02:05 log 125.
            alerter.l7info(
                    Options.prefixedBy(drive, cartridge),
                    "services.tape.cartridge.scan.finished",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge)
            );
        } catch (Throwable t) {
            // The cartridge variable holds whatever instance was last assigned before the failure,
            // such as the one returned by updateStatus.
            alerter.l7error(Options.prefixedBy(drive, cartridge),
                    "services.tape.cartridge.scan.failed",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Utils.getDescription(t));

            alerter.error(t);

            // Restore tape cartridge status to ONLINE
            if (operationRegistered && t instanceof DuplicateOperationException
                    || t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                // Because && binds tighter than ||, stop exceptions always restore ONLINE, while a
                // duplicate restores it only if this run had already registered its operation.
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }
            // Empty until one of the branches below sets it, and it becomes the message of the
            // rethrown exception.
            String failedReason = "";

            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                // Built from the registered operation's cartridge and UUID rather than the local
                // variables.
                final TapeDriveScanCartridgeStoppedEvent stoppedEvent = new TapeDriveScanCartridgeStoppedEvent(
                        operation.getTapeCartridge(),
                        operation.getUuid(),
                        request.getInitiator(),
                        request.getInitiatorUser()
                );
                // The stopped event's title is also used as the failure reason.
                failedReason = stoppedEvent.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE, stoppedEvent);
            } else if (t instanceof DuplicateOperationException) {
                // A duplicate sends a failed event but does not call updateOnFailedAction or
                // create an alarm.
                failedReason = Utils.getDescription(t);
                alerter.eventInfo(
                        EventConstants.SOURCE.TAPE,
                        new TapeDriveScanCartridgeFailedEvent(
                                cartridge,
                                operationUuid,
                                failedReason,
                                request.getInitiator(),
                                request.getInitiatorUser()
                        )
                );
            } else {
                // Get alert
                final ErrorInfoResponse response = getErrorInfo(t, null, drive, cartridge, ErrorInfoRequest.ACTION.SCAN);
                // getErrorInfo maps the throwable, drive and cartridge to an alert text for the
                // reason and an alarm for the state and alarm below.
                failedReason = response.getAlert();
                // Get tape cartridge status
                final TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
                // For a cartridge identifier mismatch the stored cartridge state is left
                // unchanged, but the alarm and failed event below still go out.
                if (!(t instanceof TapeCartridgeDiffIdentifierException)) {
                    // Update tape cartridge info (status and message)
                    cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                }
                // Create alarm
                createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
                // Uses the cartridge returned by updateOnFailedAction when that update ran.
                alerter.eventInfo(
                        EventConstants.SOURCE.TAPE,
                        new TapeDriveScanCartridgeFailedEvent(
                                cartridge,
                                operationUuid,
                                failedReason,
                                request.getInitiator(),
                                request.getInitiatorUser()
                        )
                );
            }
            // Every failure path leaves as a TapeDriveServiceException carrying failedReason as
            // its message.
            throw new TapeDriveServiceException(failedReason);
        } finally {
            // Copied into final locals for the cleanup lambdas; either may be null when the
            // failure came before it was set.
            final TapeActivityOperation cleanupOperation = operation;
            final LockContainer cleanupLocks = finalLocks;
            // Unregistering is passed before unlocking, and both run in the finally block whether
            // the scan succeeded, failed or was stopped.
            runCleanup(() -> operationService.unregister(cleanupOperation),
                    () -> lockService.unlock(cleanupLocks));
        }
    }

    /**
     * Whether the tape identity read outcome warrants a bounded re-probe: the
     * barcode was unreadable ({@code UNREADABLE}) or no medium is visible
     * ({@code NO_MEDIUM}).
     *
     * @param outcome recorded barcode read outcome
     * @return true when the status probe should be retried
     */
    static boolean isIdentityRereadNeeded(final TapeConstants.IDENTITY_READ_OUTCOME outcome) {
        // A null outcome matches neither constant, so it returns false and causes no re-probe.
        return TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == outcome
                || TapeConstants.IDENTITY_READ_OUTCOME.NO_MEDIUM == outcome;
    }
}
