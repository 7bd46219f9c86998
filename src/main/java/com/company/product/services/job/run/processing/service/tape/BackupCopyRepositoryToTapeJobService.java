/*
 * Prepares the tape resources that a backup copy job object needs before its data is written to
 * tape, and handles the multi-drive coordination around that work. doSelect runs the steps in a
 * fixed order: cartridge, device, transporters, bandwidth, drive, cartridge move, erase check and
 * initialization. Each step reads what the earlier ones stored in the object's TapeResourceState,
 * so the cartridge leads to the device vid and the device vid leads to the drive. Cartridge
 * selection is a wait loop that marks the execution step as waiting, raises or dismisses alarms,
 * and fails once the tape wait timeout is reached. When the parent run context holds a
 * TapeMultiDriveCoordinatorState, every source of the run shares it for drive slot budgets, turn
 * order, blocked drives and cartridges, registered run cartridges and wake-up signals. The later
 * public methods handle drive-empty write failures, delayed completion, retries and the release of
 * all held resources.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.JobExecutionStep.WAITING_REASON;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.tape.TapeMultiDriveCoordinatorState;
import com.company.product.services.job.run.processing.action.job.tape.TapeMultiDriveCoordinatorState.DriveSlotReservationResult;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError189;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex32;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex34;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.tape.TapeMultiDriveJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Spring service for backup copy to tape job objects. The collaborators it calls (alerter,
 * tapeService, lockService, tapeCartridgeService, tapeLibraryService, settingsService and others)
 * are not declared here, so they come from AbstractTapeJobService. Per-object state lives in the
 * TapeResourceState returned by getTapeState, and run-wide state lives in the coordinator returned
 * by getTapeMultiDriveCoordinatorState. No state is kept in the service instance itself.
 */
@Service
public class BackupCopyRepositoryToTapeJobService extends AbstractTapeJobService {
    // Effective max slots reported when no target drive budget could be resolved.
    private static final int DRIVE_LIMIT_NOT_APPLICABLE = -1;

    // Upper bound of a single signal-based wait chunk.
    private static final long BC2T_SIGNAL_WAIT_CHUNK_MS = 1_000L;

    /**
     * Immutable per-pass view of the run's drive slot limit. The selection loop builds a fresh
     * instance on every pass, because the blocked drive count is read from the coordinator only
     * once, at construction, and goes stale as other sources block drives.
     */
    private static final class DriveSlotBudget {
        private final TapeMultiDriveCoordinatorState coordinatorState;
        /**
         * Always within 1..100 once set by resolveBackupCopyToTapeDriveSlotBudget, so a zero or
         * negative budget never reaches the comparisons below.
         */
        private final int configuredMaxTapeDrive;
        private final int blockedDriveCount;
        // True when the job options did not carry a usable Max tape drive and the
        // default of 1 is in effect.
        private final boolean maxTapeDriveDefaulted;

        private DriveSlotBudget(TapeMultiDriveCoordinatorState coordinatorState, int configuredMaxTapeDrive,
                int blockedDriveCount, boolean maxTapeDriveDefaulted) {
            this.coordinatorState = coordinatorState;
            this.configuredMaxTapeDrive = configuredMaxTapeDrive;
            this.blockedDriveCount = blockedDriveCount;
            this.maxTapeDriveDefaulted = maxTapeDriveDefaulted;
        }

        /**
         * For example, a budget of 2 with 2 blocked drives is exhausted, and the loop then fails
         * the object instead of waiting. With 1 blocked drive it is not exhausted and selection
         * goes on.
         */
        private boolean isExhausted() {
            return blockedDriveCount >= configuredMaxTapeDrive;
        }
    }

    // Drives of a MediaPool target collected in one scan per loop pass.
    private static final class MediaPoolDriveSnapshot {
        /**
         * May mix standalone TapeDrive and TapeLibraryDrive entries and may be empty when the pool
         * has no drives. It is never null once built.
         */
        private final List<Drive> drives;

        private MediaPoolDriveSnapshot(List<Drive> drives) {
            this.drives = drives;
        }
    }

    // Drive budget of one target storage: its drive count and drive vids.
    private static final class TargetDriveBudget {
        /**
         * Matches driveVids.size() when built by createTargetDriveBudget, so duplicate or null
         * drives are not counted. It is 1 for a single non-library device.
         */
        private final int availableDriveCount;
        private final Set<String> driveVids;

        private TargetDriveBudget(int availableDriveCount, Set<String> driveVids) {
            this.availableDriveCount = availableDriveCount;
            this.driveVids = driveVids;
        }
    }

    /**
     * Runs the selection steps in order and returns the first result that stops the chain. Only
     * the bandwidth step is tested with isFail rather than isOk, so a non-failed but not-ok
     * bandwidth result still lets drive selection run. Any Throwable becomes a failed response
     * carrying a localized reason, and an interrupt is re-flagged on the thread first because the
     * catch otherwise swallows it.
     */
    public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request) {
        try {
            DateTime nowTz = DatetimeUtils.getCurrentDatetime();
            TapeResourceState tapeJobContextState = getTapeState(request);
            // The flag is set at the end of a full successful pass. A later call for the same
            // object then skips all steps, unless the federated state asks for the source
            // transporter to change.
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                // Resources already allocated: only re-select and lock the transporter load
                // when the source transporter has to change.
                FederatedBackupCopyState federatedBackupCopyState = request.getContext()
                        .getActionState(FederatedBackupCopyState.class);
                if (federatedBackupCopyState != null && federatedBackupCopyState.isChangeSourceTransporter()) {
                    return reselectAndLockTransporterLoad(request, tapeJobContextState);
                }
                return RunJobObjectActionResponse.succeeded();
            }

            // A non-null previous cartridge uuid means writing continues from an earlier
            // cartridge. determineCartridgeToUse then insists on a new empty cartridge, and
            // checkAndInitTapeCartridge rejects a non-empty one.
            String prevCartridgeUuid = tapeJobContextState.getPreviousCartridgeUuid();

            // Each step can short-circuit on a repeated call: cartridge selection reuses the
            // cartridge already held in the state, and drive selection returns at once when a
            // drive vid is stored. A retry after a partial failure therefore does not lock the
            // same resources twice.
            RunJobObjectActionResponse response = selectAndLockTargetTapeCartridge(request, prevCartridgeUuid, nowTz);
            if (!response.isOk()) {
                return response;
            }

            // The device is derived from the cartridge chosen above and stored as a vid. It must
            // run after cartridge selection and before drive selection, which reads that vid.
            response = selectTargetTapeDevice(request);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockTransporters(request);
            if (!response.isOk()) {
                return response;
            }

            // Compared with isFail and not isOk, so any other non-ok bandwidth outcome falls
            // through to drive selection.
            response = allocateBandwidth(request);
            if (response.isFail()) {
                return response;
            }

            response = selectAndLockTargetTapeDrive(request);
            if (!response.isOk()) {
                return response;
            }

            // The move needs both the cartridge and the drive from the earlier steps, and it must
            // happen before the erase and init checks, which work on the cartridge in the device.
            response = moveTapeCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            response = checkAndEraseCartridge(request, nowTz);
            if (!response.isOk()) {
                return response;
            }

            // Gets the same previous uuid as cartridge selection, so a continuation cartridge is
            // initialized with that link or refused when it is not empty.
            response = checkAndInitTapeCartridge(request, prevCartridgeUuid);
            if (!response.isOk()) {
                return response;
            }

            // Set only after every step has succeeded. A failure anywhere above leaves it false,
            // so the next call runs the chain again.
            tapeJobContextState.setHasAllResourcesForJob(true);

            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            alerter.l7info(
                    Options.prefixedBy(targetStorage, targetCartridge),
                    "services.tape.select.target.backup.location.finished",
                    tapeJobContextState.toBackupLocationString(), RenderingUtils.prettySeconds(nowTz, DateTime.now()));
            // The job object is reported as RUNNING only after all of its tape resources are in
            // place.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            return response;
        } catch (Throwable t) {
            // Restores the interrupt flag before the error is logged and turned into a failed
            // response, so callers up the stack can still see the interrupt.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            alerter.error(t);
            return RunJobObjectActionResponse.failed().setReason(Lang.get(
                    "services.tape.select.target.cartridge.failed", getTargetTapeBackupStorage(request)));
        }
    }

    /**
     * Loops until a cartridge is locked, the object is stopped, the schedule window closes or the
     * wait times out. Each pass rebuilds the drive slot budget, waits while it is not this
     * source's turn, checks for a free drive, reserves a drive slot and only then tries to lock a
     * cartridge. Without a slot or a cartridge, the step is marked waiting with DRIVE_BUSY or
     * WAITING_NEW_TAPE and the pass sleeps or waits for a coordinator signal before the next one.
     */
    public RunJobObjectActionResponse selectAndLockTargetTapeCartridge(RunJobObjectActionRequest request,
            String prevCartridgeUuid, DateTime jobRunDatetime) throws Throwable {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = request.getContext().getSourceObject();
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());

        // The backup mode response has to be set in the context by an earlier action, because its
        // value is read without a null check on the next line.
        SelectBackupModeResponse backupModeResponse = request.getContext().getActionState(SelectBackupModeResponse.class);
        boolean isFullSp = backupModeResponse.isFullBackup();

        TapeResourceState tapeJobContextState = getTapeState(request);
        TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
        // A cartridge already held in the context, for example from an earlier partial run of
        // doSelect, is reused without waiting or locking again.
        if (targetCartridge != null) {
            alerter.l7info("services.tape.select.target.cartridge.reuse", StringUtils.toString(targetCartridge));
            return RunJobObjectActionResponse.succeeded();
        }

        TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

        DateTime startTime = DateTime.now();
        alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.start",
                job.getJobOptions().getTapeAppending(), isFullSp, isAllFullBackup(request), prevCartridgeUuid,
                tapeService.isAutoAddFreeTape(targetStorage));
        // Timeout in milliseconds, measured from the step's wait start and not from the start of
        // this method. A wait that began in an earlier pass keeps counting.
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        // Log the own-job-turn wait only when entering it; reset as soon as a pass no longer waits.
        boolean waitingForOwnJobTurn = false;
        // The loop condition and the repeated checks below are the only ways out apart from
        // success, failure and timeout. Every slow call is followed by a stop check, so a stop
        // request leads to a stopped response without locking anything further.
        while (!request.getContext().isStopped() && request.getParentContext().isScheduleEndTimeInLimits()) {
            // Re-evaluate the drive slot budget on every pass.
            DriveSlotBudget driveSlotBudget = resolveBackupCopyToTapeDriveSlotBudget(request, targetStorage);
            // Checked before any drive query. For example, with Max tape drive 2 and 2 drives
            // already blocked in this run, the object fails at once with the budget-exhausted
            // reason instead of waiting for a drive that will never be granted.
            if (driveSlotBudget != null && driveSlotBudget.isExhausted()) {
                return driveSlotBudgetExhausted(request, targetStorage, driveSlotBudget.configuredMaxTapeDrive,
                        driveSlotBudget.blockedDriveCount);
            }
            // Null for targets that are not media pools, or when collecting the pool drives
            // failed. The calls below then fall back to live queries.
            MediaPoolDriveSnapshot mediaPoolDriveSnapshot = resolveMediaPoolDriveSnapshot(targetStorage);
            // The target drive budget is only needed when a coordinator is present.
            TargetDriveBudget targetDriveBudget = driveSlotBudget == null ? null
                    : resolveOwnJobTurnTargetDriveBudget(targetStorage, mediaPoolDriveSnapshot);
            if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }

            // Waiting for this source's turn at the coordinator: mark the step as waiting without
            // timeout and wait for a coordinator signal while yielding the object gate.
            if (isWaitingForOwnJobTurn(request, driveSlotBudget, targetDriveBudget)) {
                // The step is marked and the message logged only on the first pass of a run of
                // turn waits. The flag is reset as soon as a pass no longer waits, so a later turn
                // wait is reported again.
                if (!waitingForOwnJobTurn) {
                    step = jobExecutionStepService.markWaitingWithoutTimeout(step,
                            WAITING_REASON.DRIVE_BUSY);
                    // This wait is about turn order and not about a missing tape, so a new-tape
                    // alarm left from an earlier wait is cleared.
                    alerter.dismissAlarmsWithName(job, EventError189.class);
                    alerter.l7info(Options.prefixedBy(job, targetStorage),
                            "services.tape.job.bc2t.own.turn.wait",
                            getSourceVid(request),
                            driveSlotBudget.coordinatorState.describeOwnJobTurnWait(getTapeState(request),
                                    driveSlotBudget.configuredMaxTapeDrive,
                                    targetDriveBudget.availableDriveCount,
                                    targetDriveBudget.driveVids));
                    waitingForOwnJobTurn = true;
                }
                if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                    return RunJobObjectActionResponse.stopped();
                }

                mediaPoolDriveSnapshot = null;
                // The object gate is given up for the wait and returned when the
                // try-with-resources closes the yield. After that, canContinue reports whether the
                // object may go on or has to stop.
                ObjectGateYield orderedWait = request.getJobObjectRunListener().yieldObjectGateForOrderedWait();
                try (ObjectGateYield ignored = orderedWait) {
                    try {
                        // nanoTime is used because it is monotonic, so the 30 second window is not
                        // affected by wall clock changes.
                        long refreshStarted = System.nanoTime();
                        // Wait in 1 second chunks, re-checking at most for 30 seconds before a full refresh.
                        do {
                            // Each call waits at most one chunk. The condition re-checks stop,
                            // schedule and turn order after every chunk. After 30 seconds the loop
                            // ends even while still waiting, so the next pass rebuilds the budgets
                            // from fresh coordinator and drive data.
                            driveSlotBudget.coordinatorState.awaitSignal(BC2T_SIGNAL_WAIT_CHUNK_MS);
                        } while (!request.getContext().isStopped()
                                && request.getParentContext().isScheduleEndTimeInLimits()
                                && isWaitingForOwnJobTurn(request, driveSlotBudget, targetDriveBudget)
                                && System.nanoTime() - refreshStarted < TimeUnit.SECONDS.toNanos(30L));
                    } catch (InterruptedException e) {
                        // The interrupt is re-flagged and rethrown. doSelect's catch then turns it
                        // into a failed response, and the yield is still closed by
                        // try-with-resources on the way out.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
                // An interrupt flagged without an exception during the wait or while closing the
                // yield is turned into an InterruptedException here, so it ends selection the same
                // way as one thrown by the wait.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (!orderedWait.canContinue()) {
                    return RunJobObjectActionResponse.stopped();
                }
                // Starts a new pass so that budget, snapshot and turn order are resolved again
                // before any drive is reserved.
                continue;
            }
            waitingForOwnJobTurn = false;

            // Check whether any target drive is currently free before reserving a drive slot.
            boolean targetDriveAvailable = driveSlotBudget != null && targetStorage instanceof TapeLibrary
                    ? isAnyLibraryDriveAvailable(targetDriveBudget)
                    : isAnyTargetLibraryDriveAvailable(targetStorage, mediaPoolDriveSnapshot);
            if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }
            // With a coordinator and a library target, availability is judged on the budget's
            // drive vids. Otherwise it comes from the pool snapshot or a live device query. A slot
            // is requested only when some drive looks free; when none is free, the result stays
            // null and the pass waits as DRIVE_BUSY.
            DriveSlotReservationResult reservationResult = targetDriveAvailable
                    ? tryReserveBackupCopyToTapeDriveSlot(request, targetStorage, driveSlotBudget,
                            mediaPoolDriveSnapshot, targetDriveBudget) : null;
            // Fail when the blocked drives reached the configured drive budget.
            if (reservationResult != null && driveSlotBudget != null
                    && reservationResult.getBlockedDriveCount() >= driveSlotBudget.configuredMaxTapeDrive) {
                // The reservation result carries a fresher blocked count than the budget built at
                // the start of the pass. For example, with a budget of 3, if another source
                // blocked a third drive in the meantime, this object fails here.
                return driveSlotBudgetExhausted(request, targetStorage, driveSlotBudget.configuredMaxTapeDrive,
                        reservationResult.getBlockedDriveCount());
            }
            // Fail when the target storage has no usable drive left.
            if (reservationResult != null && reservationResult.isTargetDriveBudgetExhausted()) {
                // The target itself has no usable drive left, for example every drive of the
                // library is blocked. Waiting could not help, so the object fails.
                return targetDriveSlotBudgetExhausted(request, targetStorage,
                        reservationResult.getTargetDriveCount(), reservationResult.getTargetBlockedDriveCount());
            }
            // A null result (no free drive) counts as not reserved, which leads to DRIVE_BUSY
            // below.
            boolean driveSlotReserved = reservationResult != null && reservationResult.isReserved();

            // Without a reserved drive slot wait as DRIVE_BUSY; otherwise try to lock a cartridge.
            WAITING_REASON waitingReason;
            if (!driveSlotReserved) {
                waitingReason = WAITING_REASON.DRIVE_BUSY;
            } else {
                // A cartridge is locked only while a drive slot is held, so cartridges are not
                // tied up by sources that could not get a drive.
                LockResult lockResult = determineCartridgeToUse(request, prevCartridgeUuid, jobRunDatetime);
                // The lock is kept in the object's tape state so that
                // releasePreparedResourcesAfterJobObjectRun can unlock it later.
                if (lockResult != null) {
                    tapeJobContextState.setLocks(new LockContainer(CollectionUtils.arl(lockResult),
                            lockResult.getFirstBlockingLockInfo()));
                }

                if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                    return RunJobObjectActionResponse.stopped();
                }

                if (lockResult != null) {
                    targetCartridge = gr.get(TapeCartridge.class, lockResult.getId());
                }

                // No cartridge: wait as DRIVE_BUSY while a current-run cartridge is busy,
                // otherwise wait for a new tape.
                boolean waitForBusyCurrentRunCartridge = targetCartridge == null
                        && shouldWaitForBusyCurrentRunCartridge(request);
                // The reason is null exactly when a cartridge was locked, and null is the success
                // signal below. With no cartridge, DRIVE_BUSY is chosen while another source holds
                // a reusable run cartridge, and WAITING_NEW_TAPE otherwise.
                waitingReason = targetCartridge == null
                        ? waitForBusyCurrentRunCartridge ? WAITING_REASON.DRIVE_BUSY
                                : WAITING_REASON.WAITING_NEW_TAPE : null;
            }

            if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }

            // Success path. The schedule and stop state are checked once more, because marking the
            // step and registering the cartridge must not happen for a stopped object.
            if (waitingReason == null) {
                if (!request.getContext().isStopped() && request.getParentContext().isScheduleEndTimeInLimits()) {
                    jobExecutionStepService.markNotWaiting(step);
                    alerter.dismissAlarmsWithName(job, EventError189.class);

                    TapeCartridge previousCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                    // a newly selected cartridge remembers the drive it is currently inserted in
                    if (previousCartridge == null || previousCartridge != null && !previousCartridge.equals(
                            targetCartridge)) {
                        // Records the drive currently holding the newly chosen cartridge as its
                        // previous container. The cartridge is not updated when it is the one
                        // already in the context or when it is not in a drive.
                        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);
                        if (drive != null) {
                            targetCartridge = tapeCartridgeService.updatePreviousContainerVid(targetCartridge,
                                    InventoryTypeService.toVid(drive));
                        }
                    }

                    targetCartridge = gr.reattach(targetCartridge);
                    tapeJobContextState.setTapeCartridge(targetCartridge);
                    // Registration lets other sources of the same run find and reuse this
                    // cartridge through getRunTargetCartridgeVids.
                    registerCurrentRunTargetCartridge(request, targetCartridge);
                    alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.finished",
                            targetCartridge.toShortString(), RenderingUtils.prettySeconds(startTime, DateTime.now()));
                    return RunJobObjectActionResponse.succeeded();
                } else {
                    return RunJobObjectActionResponse.stopped();
                }
            }

            // First wait of this step: the wait start is set to now together with the timeout.
            // Later passes only update the reason and keep the start, so the timeout runs from the
            // first wait.
            if (step.getStartedWaiting() == null) {
                // mark joex wait tape timeout
                step = jobExecutionStepService.markWaiting(step, waitingReason, null, new DateTime(), waitTimeout);

                if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                    return RunJobObjectActionResponse.stopped();
                }

                if (WAITING_REASON.WAITING_NEW_TAPE == waitingReason) {
                    // The new-tape alarm and the mail are sent only when a wait starts with
                    // WAITING_NEW_TAPE, not again on every pass.
                    alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError189(job));
                    notifyToEmail(job, sourceObject, waitingReason);
                } else {
                    // DRIVE_BUSY wait: dismiss a new-tape alarm from an earlier wait
                    alerter.dismissAlarmsWithName(job, EventError189.class);
                }
            } else {
                // update the waiting reason, keep the wait start
                step = jobExecutionStepService.markWaiting(step, waitingReason, null, null, null);
                // A wait that turns from new tape to DRIVE_BUSY clears the earlier new-tape alarm.
                if (WAITING_REASON.DRIVE_BUSY == waitingReason) {
                    alerter.dismissAlarmsWithName(job, EventError189.class);
                }
            }
            if (request.getContext().isStopped() || !request.getParentContext().isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }

            // For example, with a timeout of 3,600,000 ms and a wait that started an hour or more
            // ago, the object fails. A DRIVE_BUSY timeout is marked as not retryable, while a
            // new-tape timeout keeps the default retry setting.
            if (new DateTime().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                if (WAITING_REASON.DRIVE_BUSY == waitingReason) {
                    alerter.l7error(Options.prefixedBy(job, targetStorage), "services.tape.select.target.drive.timeout");
                    alerter.alarmError(SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo, "common.backup",
                            waitTimeout));
                    return RunJobObjectActionResponse.failed()
                            .setReason(Lang.toKey("services.tape.job.select.standalone.drive.timeout"))
                            .setCanRetry(false);
                } else {
                    alerter.alarmError(SOURCE.JOB_EXECUTION, new EventJoex32(job, sourceBo, waitTimeout));
                    alerter.l7error(Options.prefixedBy(job, targetStorage, targetCartridge),
                            "services.tape.select.target.cartridge.timeout");
                    return RunJobObjectActionResponse.failed(
                            Lang.get("services.tape.select.target.cartridge.timeout"));
                }
            }

            // DRIVE_BUSY waits, and any wait of a backup copy to tape job that has a coordinator,
            // wait for signals in short chunks. Other new-tape waits poll for two minutes between
            // passes.
            if (WAITING_REASON.DRIVE_BUSY == waitingReason || shouldUseSignalBasedTapeWait(request)) {
                long elapsed = new DateTime().getMillis() - step.getStartedWaiting().getMillis();
                // The remaining time is clamped to at least 1 ms so the wait chunk is never zero
                // or negative. For example, with a timeout of 60,000 ms and 59,500 ms elapsed,
                // remaining is 500 and the chunk is 500; with 10,000 ms elapsed, the chunk is
                // capped at 1,000.
                long remaining = Math.max(1L, waitTimeout - elapsed);
                // Wait for a coordinator signal in chunks of at most BC2T_SIGNAL_WAIT_CHUNK_MS.
                long waitChunk = Math.min(BC2T_SIGNAL_WAIT_CHUNK_MS, remaining);
                TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
                if (coordinatorState != null) {
                    coordinatorState.awaitSignal(waitChunk);
                } else {
                    // Without a coordinator nobody signals, so a plain sleep of the same length is
                    // used.
                    Thread.sleep(waitChunk);
                }
            } else {
                int sleepTime = 1000; // in ms
                // 1000 * 60 * 2 / 1000 = 120 sleeps of one second, with the stop flag checked
                // before each one, so a stop request is noticed within about a second.
                int countSleep = 1000 * 60 * 2 / sleepTime; // 2 minutes by 1 second
                for (int count = 1; count <= countSleep; count++) {
                    if (request.getContext().isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }

                    Thread.sleep(sleepTime);
                }
            }

            if (request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            // After a new-tape wait on a standalone drive, the device is refreshed so a cartridge
            // inserted during the wait can be seen on the next pass.
            if (WAITING_REASON.WAITING_NEW_TAPE == waitingReason
                    && tapeService.isDevice(targetStorage)
                    && tapeService.isStandaloneDrive((TapeDevice) targetStorage)) {
                tapeService.getTapeDeviceJobServiceIntegration((TapeDevice) targetStorage)
                        .refreshDeviceForNewTape(job, (TapeDevice) targetStorage);
            }
        }

        // if stopped or schedule is closed.
        return RunJobObjectActionResponse.stopped();
    }

    // Selects and locks the target cartridge according to the tape appending option.
    private LockResult determineCartridgeToUse(final RunJobObjectActionRequest request, String prevCartridgeUuid,
        DateTime jobRunDatetime) throws Throwable {
        // reattach objects to current hibernate session...
        Job job = gr.reattach(request.getContext().getJob());
        JobOptions jobOptions = gr.reattach(request.getContext().getJob().getJobOptions());
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject targetBo = getTargetBackupObject(sourceObject.getTargetVid());

        LockOwner lockOwner = LockOwner.create(request.getContext().getJob());
        LOCK_REASON lockReason = LOCK_REASON.BACKUP_COPY_JOB_RUN;
        TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
        TapeResourceState jobTapeState = getTapeState(request);

        // Precedence: a continuation cartridge when a previous uuid is given; then the run's
        // current cartridge in the two new-tape modes; then, for appending, the cartridge of the
        // target backup object or the job's last cartridge, each validated and not blocked; then
        // any cartridge in the backup state; and finally a new empty cartridge.
        LockResult lockResult = null;
        // When continuing from a previous cartridge, the cartridge already locked by this object
        // is kept only if it holds no backups yet and already records this previous uuid, meaning
        // it was initialized as the continuation. Any other case takes a new empty cartridge.
        if (prevCartridgeUuid != null) {
            TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            if (previousTargetCartridge != null) {
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
                lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
                if (lockResult != null) {
                    if (!previousTargetCartridge.hasBackups() && prevCartridgeUuid.equals(
                            previousTargetCartridge.getPreviousUuid())) {
                        return lockResult;
                    }
                }
            }

            // continuing from a previous cartridge: take a new empty cartridge
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason,
                    jobRunDatetime);
        }

        // In this mode the cartridge already chosen by this run is shared among its sources before
        // a new empty one is taken. Only the first source in the run then starts a new tape.
        if (JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE == jobOptions.getTapeAppending()) {
            lockResult = trySelectAndLockCurrentRunCartridge(request, targetStorage, jobTapeState, lockOwner,
                    lockReason);
            if (lockResult != null) {
                return lockResult;
            }
            // Logged through the snapshot helper, so a source that passes through here on every
            // loop pass logs the same message only once.
            maybeLogCurrentRunCartridgeSelection(request, job, targetStorage,
                    "services.tape.job.bc2t.current.run.cartridge.new.empty", getSourceVid(request),
                    jobOptions.getTapeAppending());
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason,
                    jobRunDatetime);
        }

        // isAllFullBackup is false without a coordinator, so without one this mode falls through
        // to the appending rules below.
        if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE == jobOptions.getTapeAppending()
                && isAllFullBackup(request)) {
            lockResult = trySelectAndLockCurrentRunCartridge(request, targetStorage, jobTapeState, lockOwner,
                    lockReason);
            if (lockResult != null) {
                return lockResult;
            }
            maybeLogCurrentRunCartridgeSelection(request, job, targetStorage,
                    "services.tape.job.bc2t.current.run.cartridge.new.empty", getSourceVid(request),
                    jobOptions.getTapeAppending());
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason,
                    jobRunDatetime);
        }

        TapeCartridge previousTargetCartridge;
        // Without a target backup object, the cartridge in the context comes first and the job's
        // last cartridge is the fallback. Only the fallback is validated here; the context
        // cartridge is used as it is.
        if (targetBo == null) {
            previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            if (previousTargetCartridge == null) {
                previousTargetCartridge = getLastTargetCartridgeInJob(job);
                // validate the selected tape and check we can use it as target tap.
                if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage,
                        previousTargetCartridge)) {
                    previousTargetCartridge = null;
                }
            }
        } else {
            previousTargetCartridge = getTargetTapeCartridge(targetBo);
            // validate the selected tape and check we can use it as target tap.
            if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage,
                    previousTargetCartridge)) {
                previousTargetCartridge = null;
            }

            if (previousTargetCartridge == null) {
                previousTargetCartridge = getLastTargetCartridgeInJob(job);
                // validate the selected tape and check we can use it as target tap.
                if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage,
                        previousTargetCartridge)) {
                    previousTargetCartridge = null;
                }
            }
        }
        // A cartridge the coordinator blocked after a drive-empty failure is never chosen again in
        // this run, whichever rule picked it.
        if (previousTargetCartridge != null && isBlockedBc2tCartridge(request, previousTargetCartridge)) {
            previousTargetCartridge = null;
        }
        if (previousTargetCartridge != null) {
            HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
            // If this object already holds a lock on the cartridge, that lock is reused instead of
            // asking for a new one.
            lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());

            if (lockResult == null) {
                // A busy cartridge is only logged; the exclusive lock is still requested on the
                // next line.
                LOCK_REASON busy = tapeCartridgeService.isLocked(previousTargetCartridge);
                if (busy != null) {
                    alerter.l7info(Options.prefixedBy(job, targetStorage, previousTargetCartridge),
                            "services.tape.select.target.cartridge.previous.busy", busy,
                            StringUtils.toString(previousTargetCartridge));
                }
                lockResult = tapeCartridgeService.lockGrantedExclusive(previousTargetCartridge,
                        lockOwner, lockReason);
            }
        }

        if (lockResult == null) {
            lockResult = tapeCartridgeService.selectAndLockCartridgeHasBackupState(targetStorage, lockOwner, lockReason);
            // The cartridge was already locked by the select call, so a blocked one must be
            // unlocked here before it is dropped, or its lock would stay held.
            if (isBlockedBc2tCartridge(request, lockResult)) {
                // cartridge is blocked for this run: release it
                lockService.unlock(lockResult);
                lockResult = null;
            }
        }

        if (lockResult == null) {
            //-- fall back to a new empty tape cartridge
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
        }
        return lockResult;
    }

    private TapeCartridge getLastTargetCartridgeInJob(Job job) {
        // The vid read here is written by updateLastTarget after each successful cartridge
        // initialization.
        return InventoryUtils.get(gr, job.getLastBackupObjectStorageVid());
    }

    /**
     * Tries this object's own current cartridge first, unless it is blocked, and then each
     * cartridge registered with the coordinator by other sources of the run. Returns null when
     * nothing could be reused or there is no coordinator. A hit is logged with the chosen
     * cartridge.
     */
    private LockResult trySelectAndLockCurrentRunCartridge(final RunJobObjectActionRequest request,
            TargetTapeBackupStorage targetStorage, TapeResourceState jobTapeState, LockOwner lockOwner,
            LOCK_REASON lockReason) throws Throwable {
        TapeCartridge currentTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
        LockResult lockResult = isBlockedBc2tCartridge(request, currentTargetCartridge) ? null
                : tryReuseTargetCartridge(targetStorage, currentTargetCartridge, jobTapeState, lockOwner, lockReason);
        if (lockResult != null) {
            alerter.l7info(Options.prefixedBy(request.getParentContext().getJob(), targetStorage),
                    "services.tape.job.bc2t.current.run.cartridge.reuse", getSourceVid(request),
                    currentTargetCartridge.toShortString());
            return lockResult;
        }

        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return null;
        }

        for (String tapeCartridgeVid : coordinatorState.getRunTargetCartridgeVids()) {
            TapeCartridge runTargetCartridge = InventoryUtils.get(gr, tapeCartridgeVid);
            lockResult = tryReuseTargetCartridge(targetStorage, runTargetCartridge, jobTapeState, lockOwner, lockReason);
            if (lockResult != null) {
                alerter.l7info(Options.prefixedBy(request.getParentContext().getJob(), targetStorage),
                        "services.tape.job.bc2t.current.run.cartridge.reuse", getSourceVid(request),
                        runTargetCartridge.toShortString());
                return lockResult;
            }
        }
        return null;
    }

    /**
     * Decides between DRIVE_BUSY and WAITING_NEW_TAPE when no cartridge could be locked. It is
     * true only for backup copy to tape jobs in a new-tape mode when a valid run cartridge exists
     * that someone else holds, because that cartridge may become free, so the source waits for it
     * rather than asking for a new tape.
     */
    private boolean shouldWaitForBusyCurrentRunCartridge(final RunJobObjectActionRequest request) throws Throwable {
        Job job = request.getParentContext().getJob();
        if (!job.isBackupCopyToTape()) {
            return false;
        }

        JobOptions jobOptions = job.getJobOptions();
        if (jobOptions == null) {
            return false;
        }

        // && binds tighter than ||, so the full-backup condition applies only to
        // START_FULL_BACKUP_WITH_NEW_TAPE; ALWAYS_START_WITH_NEW_TAPE qualifies on its own.
        boolean isStartWithNewTapeMode = JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE == jobOptions.getTapeAppending()
                || JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE == jobOptions.getTapeAppending()
                && isAllFullBackup(request);
        if (!isStartWithNewTapeMode) {
            return false;
        }

        TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(request);
        TapeResourceState jobTapeState = getTapeState(request);
        TapeCartridge currentTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
        TapeCartridge busyCurrentRunCartridge = isBlockedBc2tCartridge(request, currentTargetCartridge) ? null
                : findBusyReusableCurrentRunCartridge(currentTargetCartridge, targetStorage, jobTapeState);
        if (busyCurrentRunCartridge != null) {
            logBusyCurrentRunCartridgeWait(request, busyCurrentRunCartridge);
            return true;
        }

        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return false;
        }

        for (String tapeCartridgeVid : coordinatorState.getRunTargetCartridgeVids()) {
            TapeCartridge runTargetCartridge = InventoryUtils.get(gr, tapeCartridgeVid);
            busyCurrentRunCartridge = findBusyReusableCurrentRunCartridge(runTargetCartridge, targetStorage,
                    jobTapeState);
            if (busyCurrentRunCartridge != null) {
                logBusyCurrentRunCartridgeWait(request, busyCurrentRunCartridge);
                return true;
            }
        }
        return false;
    }

    private boolean shouldUseSignalBasedTapeWait(final RunJobObjectActionRequest request) {
        // Signal-based waits need a coordinator, since it is the only source of signals in this
        // class.
        return request.getParentContext().getJob().isBackupCopyToTape()
                && getTapeMultiDriveCoordinatorState(request.getParentContext()) != null;
    }

    /**
     * Returns the cartridge only when it is valid for the target, not locked by this object's
     * state, and locked by some other owner. Otherwise it returns null.
     */
    private TapeCartridge findBusyReusableCurrentRunCartridge(TapeCartridge targetCartridge,
            TargetTapeBackupStorage targetStorage, TapeResourceState jobTapeState) throws Throwable {
        if (targetCartridge == null || !validatePreviousTargetCartridge(targetStorage, targetCartridge)) {
            return null;
        }

        HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(targetCartridge).getType();
        if (jobTapeState.getLockResult(hasTypeId, targetCartridge.getId()) != null) {
            return null;
        }

        return tapeCartridgeService.isLocked(targetCartridge) != null ? targetCartridge : null;
    }

    private void logBusyCurrentRunCartridgeWait(final RunJobObjectActionRequest request, TapeCartridge targetCartridge) {
        alerter.l7info(Options.prefixedBy(request.getParentContext().getJob(), getTargetTapeBackupStorage(request)),
                "services.tape.job.bc2t.current.run.cartridge.busy.wait", getSourceVid(request),
                request.getParentContext().getJob().getJobOptions().getTapeAppending(),
                isAllFullBackup(request), InventoryTypeService.toVid(targetCartridge));
    }

    /**
     * Without a coordinator this is false, so START_FULL_BACKUP_WITH_NEW_TAPE then never forces a
     * new tape.
     */
    private boolean isAllFullBackup(final RunJobObjectActionRequest request) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        return coordinatorState != null && coordinatorState.isAllFullBackup();
    }

    /**
     * Returns this object's existing lock, or a fresh exclusive lock when the cartridge is free.
     * When the cartridge is invalid or locked by another owner it returns null instead of waiting.
     */
    private LockResult tryReuseTargetCartridge(TargetTapeBackupStorage targetStorage,
            TapeCartridge previousTargetCartridge, TapeResourceState jobTapeState, LockOwner lockOwner,
            LOCK_REASON lockReason) throws Throwable {
        if (previousTargetCartridge == null || !validatePreviousTargetCartridge(targetStorage,
                previousTargetCartridge)) {
            return null;
        }

        HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
        LockResult lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
        if (lockResult != null) {
            return lockResult;
        }

        if (tapeCartridgeService.isLocked(previousTargetCartridge) != null) {
            return null;
        }

        return tapeCartridgeService.lockGrantedExclusive(previousTargetCartridge, lockOwner, lockReason);
    }

    /**
     * A null cartridge or a missing coordinator counts as not blocked.
     */
    private boolean isBlockedBc2tCartridge(final RunJobObjectActionRequest request, TapeCartridge tapeCartridge) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        return coordinatorState != null && tapeCartridge != null && coordinatorState.isRunTargetCartridgeBlocked(
                InventoryTypeService.toVid(tapeCartridge));
    }

    /**
     * Same check for a lock result whose cartridge has not been loaded; the vid is built from the
     * lock's type and id.
     */
    private boolean isBlockedBc2tCartridge(final RunJobObjectActionRequest request, LockResult lockResult) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        return coordinatorState != null && lockResult != null && coordinatorState.isRunTargetCartridgeBlocked(
                InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));
    }

    /**
     * The checks run in order and stop at the first failure, each with its own log message:
     * outside the target storage, cannot continue writing, block size mismatch. For a device
     * target the target's block size is used; otherwise, as for a media pool, the cartridge's own
     * device's block size is used.
     */
    private boolean validatePreviousTargetCartridge(TargetTapeBackupStorage targetStorage,
            TapeCartridge previousTargetCartridge) {
        TapeDevice tapeDevice = tapeService.isDevice(targetStorage)
                ? (TapeDevice) targetStorage
                : gr.reattach(previousTargetCartridge.getDevice());

        // tape is outside of target module storage
        if (tapeCartridgeService.isOutsideTargetStorage(previousTargetCartridge, targetStorage)) {
            alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.previous.outside",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge),
                    StringUtils.toString(previousTargetCartridge));
            return false;
        }

        // writing cannot be continued on this tape
        if (!tapeCartridgeService.validToContinueWriteDataToPreviousCartridge(previousTargetCartridge)) {
            alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.previous.invalid",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge),
                    StringUtils.toString(previousTargetCartridge));
            return false;
        }

        // tape cartridge incompatible blocksize
        if (!tapeDevice.getBlockSize().equals(previousTargetCartridge.getBlockSize())) {
            alerter.l7info(Options.prefixedBy(targetStorage),
                    "services.tape.select.target.cartridge.previous.incompatible.blocksize",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge),
                    StringUtils.toString(previousTargetCartridge));
            return false;
        }

        return true;
    }

    /**
     * Answers per target type. A pool uses the snapshot, or a live query when there is none. A
     * standalone drive is free when not exclusively locked. A library is free when any of its
     * drives is. Any other target counts as available, leaving the decision to later steps.
     */
    private boolean isAnyTargetLibraryDriveAvailable(TargetTapeBackupStorage targetStorage,
            MediaPoolDriveSnapshot mediaPoolDriveSnapshot) {
        if (targetStorage instanceof TapeMediaPool) {
            return mediaPoolDriveSnapshot != null ? isAnyMediaPoolDriveAvailable(mediaPoolDriveSnapshot)
                    : isAnyMediaPoolDriveAvailable((TapeMediaPool) targetStorage);
        }

        if (!tapeService.isDevice(targetStorage)) {
            // no device to check
            return true;
        }

        TapeDevice device = (TapeDevice) targetStorage;
        if (tapeService.isStandaloneDrive(device)) {
            return !lockService.isLockedExclusive(device);
        }

        if (device instanceof TapeLibrary) {
            return isAnyLibraryDriveAvailable((TapeLibrary) device);
        }

        return true;
    }

    // For a MediaPool target, collect the drives of the pool devices and of the devices holding
    // pool cartridges, with library drives expanded. Returns null on failure.
    private MediaPoolDriveSnapshot resolveMediaPoolDriveSnapshot(TargetTapeBackupStorage targetStorage) {
        if (!(targetStorage instanceof TapeMediaPool)) {
            return null;
        }

        try {
            TapeMediaPool pool = (TapeMediaPool) targetStorage;
            // Keyed by device id in insertion order; putIfAbsent keeps the first instance when a
            // device appears both as a pool device and as a cartridge device.
            Map<Long, TapeDevice> devices = new LinkedHashMap<>();
            addMediaPoolDevices(devices, tapeService.getByMediaPool(pool));
            List<Long> cartridgeDeviceIds = tapeCartridgeService.getDistinctDeviceIdsByMediaPool(pool);
            // The id lookup is skipped when no pool cartridge is on a device.
            if (!cartridgeDeviceIds.isEmpty()) {
                addMediaPoolDevices(devices, gr.get(TapeDevice.class, cartridgeDeviceIds));
            }

            List<Drive> drives = new ArrayList<>();
            List<Long> standaloneDriveIds = new ArrayList<>();
            List<Long> libraryIds = new ArrayList<>();
            for (TapeDevice device : devices.values()) {
                // Devices of any other type are left out of the snapshot.
                if (device.getType() == TapeDevice.TYPE.TAPE_STANDALONE_DRIVE) {
                    standaloneDriveIds.add(device.getId());
                } else if (device.getType() == TapeDevice.TYPE.TAPE_LIBRARY) {
                    libraryIds.add(device.getId());
                }
            }

            if (!standaloneDriveIds.isEmpty()) {
                drives.addAll(gr.get(TapeDrive.class, standaloneDriveIds));
            }
            if (!libraryIds.isEmpty()) {
                for (TapeLibrary library : gr.get(TapeLibrary.class, libraryIds)) {
                    List<TapeLibraryDrive> libraryDrives = tapeLibraryService.getDrives(library, false);
                    // A library that reports no drive list adds nothing instead of failing the
                    // whole snapshot.
                    if (libraryDrives != null) {
                        drives.addAll(libraryDrives);
                    }
                }
            }
            return new MediaPoolDriveSnapshot(drives);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Null lists and devices without an id are ignored; the id is the map key.
     */
    private void addMediaPoolDevices(Map<Long, TapeDevice> target, List<? extends TapeDevice> devices) {
        if (devices == null) {
            return;
        }

        for (TapeDevice device : devices) {
            if (device != null && device.getId() != null) {
                target.putIfAbsent(device.getId(), device);
            }
        }
    }

    /**
     * A failed or empty drive listing answers true, so the pass goes on to reservation and the
     * normal wait handles a real shortage. Otherwise the result is true as soon as one drive is
     * not exclusively locked.
     */
    private boolean isAnyLibraryDriveAvailable(TapeLibrary library) {
        List<TapeLibraryDrive> drives = null;
        try {
            drives = tapeLibraryService.getDrives(library, false);
        } catch (Throwable t) {
            alerter.error(t);
            return true;
        }

        if (drives == null || drives.isEmpty()) {
            return true; // Can't tell; keep the existing wait path responsible.
        }

        for (TapeLibraryDrive drive : drives) {
            if (!lockService.isLockedExclusive(drive)) {
                return true;
            }
        }
        return false;
    }

    // A target is available when one of its budget drives is not exclusively locked.
    private boolean isAnyLibraryDriveAvailable(TargetDriveBudget budget) {
        if (budget == null || budget.driveVids.isEmpty()) {
            return true; // Can't tell; keep the existing wait path responsible.
        }

        for (String driveVid : budget.driveVids) {
            // Each vid is split into a type name and an id, and the type is looked up so the lock
            // can be checked without loading the drive.
            Pair<String, Long> typeAndId = InventoryTypeService.fromVid(driveVid);
            HasTypeId type = InventoryTypeService.getTypeInfoFromTypeName(typeAndId.getOne()).getType();
            if (!lockService.isLockedExclusive(type, typeAndId.getTwo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * hasAnyDrive distinguishes a pool with no drives, which answers true, from a pool whose
     * drives are all locked, which answers false. For example, two standalone drives that are both
     * locked and no libraries give false; no drives at all give true. A failure also answers true.
     */
    private boolean isAnyMediaPoolDriveAvailable(TapeMediaPool pool) {
        boolean hasAnyDrive = false;
        try {
            for (TapeDrive drive : tapeDriveService.getByMediaPool(pool)) {
                hasAnyDrive = true;
                if (!lockService.isLockedExclusive(drive)) {
                    return true;
                }
            }

            for (TapeLibrary library : tapeLibraryService.getByMediaPool(pool)) {
                List<TapeLibraryDrive> drives = tapeLibraryService.getDrives(library, false);
                if (drives == null) {
                    continue;
                }

                for (TapeLibraryDrive drive : drives) {
                    hasAnyDrive = true;
                    if (!lockService.isLockedExclusive(drive)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return true;
        }

        return !hasAnyDrive;
    }

    /**
     * Same rule as the live version: an empty snapshot or a failure answers true, and all drives
     * locked answers false.
     */
    private boolean isAnyMediaPoolDriveAvailable(MediaPoolDriveSnapshot snapshot) {
        if (snapshot.drives.isEmpty()) {
            return true;
        }

        try {
            for (Drive drive : snapshot.drives) {
                if (!lockService.isLockedExclusive(drive)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return true;
        }
        return false;
    }

    /**
     * The device is the one holding the cartridge chosen earlier, and its vid is stored in the
     * state for drive selection. A non-tape job is rejected through the exception path, which also
     * resets prepared resources.
     */
    public RunJobObjectActionResponse selectTargetTapeDevice(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            if (job.getTargetStorageType() != Job.TARGET_STORAGE_TYPE.TAPE) {
                throw new JobRunnerException(
                        Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            TapeResourceState tapeCartridgeState = getTapeState(request);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            TapeDevice targetTapeDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
            tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(targetTapeDevice));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.device.failed"));
        }
    }

    /**
     * Returns at once when a drive vid is already stored, so a repeated call keeps the drive it
     * has. The stored device vid chooses between the standalone drive path and the library path.
     */
    public RunJobObjectActionResponse selectAndLockTargetTapeDrive(RunJobObjectActionRequest request) {
        try {
            TapeResourceState executionOrderState = getTapeState(request);
            if (executionOrderState.getDriveVid() != null) {
                // as we have tape drive
                return RunJobObjectActionResponse.succeeded();
            }

            TapeDevice targetTapeDevice = InventoryUtils.get(gr, executionOrderState.getDeviceVid());
            if (tapeService.isStandaloneDrive(targetTapeDevice)) {
                return selectAndLockTapeStandaloneDrive(request);
            } else {
                return selectAndLockByLibrary(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Prepared resources are reset on any failure, so a partly locked set is not left
            // behind.
            resetPreparedResources(request);
            // set again after the locks are released
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.drive.failed"));
        }
    }

    /**
     * Looks for a library drive in order: the drive already holding the cartridge, then the
     * lowest-index empty drive, then the lowest-index occupied drive. Drives blocked by the
     * coordinator are skipped at every stage.
     */
    @Override
    public TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        JobRunContext context = request.getParentContext();
        Job job = context.getJob();
        LockOwner lockOwner = LockOwner.create(job);
        LOCK_REASON lockReason = LOCK_REASON.BACKUP_COPY_JOB_RUN;

        TapeResourceState tapeCartridgeState = getTapeState(request);
        // The cartridge is reloaded by the id kept in the state, so the inserted-drive lookup uses
        // current data.
        TapeCartridge targetCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());
        TapeLibrary tapeLibrary = InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid());

        // 1st. the drive the tape is already inserted in, otherwise the lowest empty drive.
        TapeLibraryDrive tapeLibraryDrive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);
        TapeLibraryDrive lockedDrive = null;

        // When the inserted drive exists but its lock fails, the empty-drive search is not tried;
        // the method goes straight to the occupied drives. When the inserted drive is blocked, the
        // empty drives are searched first.
        if (tapeLibraryDrive != null && !isBlockedBc2tDrive(context, tapeLibraryDrive)) {
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, tapeLibraryDrive, lockOwner, lockReason);
        } else {
            lockedDrive = findAndLockLowestEmptyTapeLibraryDriveSkippingBlocked(context, tapeCartridgeState,
                tapeLibrary, lockOwner, lockReason);
        }

        if (lockedDrive != null) {
            return lockedDrive;
        }

        // 2nd. the lowest occupied drive that is not blocked.
        return findAndLockLowestOccupiedTapeLibraryDriveSkippingBlocked(context, tapeCartridgeState,
            tapeLibrary, lockOwner, lockReason);
    }

    private TapeLibraryDrive findAndLockLowestEmptyTapeLibraryDriveSkippingBlocked(JobRunContext context,
            TapeResourceState tapeCartridgeState, TapeLibrary tapeLibrary, LockOwner lockOwner,
            LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Sorted by ascending index, so for drives with indexes 3, 1 and 2 the drive with index 1
        // is tried first.
        List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(tapeLibrary).stream()
            .sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex))
            .collect(Collectors.toList());

        for (TapeLibraryDrive drive : drives) {
            // The inserted cartridge is checked again, since the empty-drive list is only a
            // starting point.
            if (drive.getInsertedCartridge() == null && !isBlockedBc2tDrive(context, drive)) {
                TapeLibraryDrive lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
                if (lockedDrive != null) {
                    return lockedDrive;
                }
            }
        }
        return null;
    }

    private TapeLibraryDrive findAndLockLowestOccupiedTapeLibraryDriveSkippingBlocked(JobRunContext context,
            TapeResourceState tapeCartridgeState, TapeLibrary tapeLibrary, LockOwner lockOwner,
            LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Same ascending index order as the empty-drive search; the first drive that locks wins.
        List<TapeLibraryDrive> drives = tapeLibraryService.getOccupiedDrives(tapeLibrary).stream()
            .sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex))
            .collect(Collectors.toList());

        for (TapeLibraryDrive drive : drives) {
            if (isBlockedBc2tDrive(context, drive)) {
                continue;
            }

            TapeLibraryDrive lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null) {
                return lockedDrive;
            }
        }
        return null;
    }

    private boolean isBlockedBc2tDrive(JobRunContext context, TapeLibraryDrive drive) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(context);
        // A missing coordinator means no drive is blocked.
        return coordinatorState != null && coordinatorState.isDriveBlocked(InventoryTypeService.toVid(drive));
    }

    // True when the coordinator says this source has to wait for its turn within the
    // configured max tape drives and the target drive budget; false without a budget.
    private boolean isWaitingForOwnJobTurn(final RunJobObjectActionRequest request, DriveSlotBudget driveSlotBudget,
            TargetDriveBudget targetDriveBudget) {
        return driveSlotBudget != null && targetDriveBudget != null
                && driveSlotBudget.coordinatorState.isWaitingForOwnJobTurn(getTapeState(request),
                        driveSlotBudget.configuredMaxTapeDrive, targetDriveBudget.availableDriveCount,
                        targetDriveBudget.driveVids);
    }

    /**
     * Asks the coordinator for a drive slot within both limits: the run's Max tape drive and the
     * target's own drives. A target without a drive budget, or a run without a coordinator, gets a
     * reservation that reports reserved without any coordinator bookkeeping. The caller reacts to
     * the blocked counts, so this method only logs and returns the result.
     */
    private DriveSlotReservationResult tryReserveBackupCopyToTapeDriveSlot(final RunJobObjectActionRequest request,
            TargetTapeBackupStorage targetStorage, DriveSlotBudget driveSlotBudget,
            MediaPoolDriveSnapshot mediaPoolDriveSnapshot, TargetDriveBudget resolvedTargetDriveBudget)
            throws Throwable {
        // Use the already resolved target drive budget when available.
        TargetDriveBudget targetDriveBudget = resolvedTargetDriveBudget;
        if (targetDriveBudget == null) {
            targetDriveBudget = resolveTargetStorageDriveBudget(targetStorage, mediaPoolDriveSnapshot);
        }

        if (targetDriveBudget == null) {
            // Targets with no resolvable drive budget are never held back here, and the effective
            // limit is reported as DRIVE_LIMIT_NOT_APPLICABLE.
            return new DriveSlotReservationResult(true, 0, 0, 0, DRIVE_LIMIT_NOT_APPLICABLE);
        }

        int availableDriveCount = targetDriveBudget.availableDriveCount;

        Job job = request.getParentContext().getJob();
        String sourceVid = getSourceVid(request);
        if (driveSlotBudget == null) {
            alerter.l7info(Options.prefixedBy(job, targetStorage),
                    "services.tape.job.bc2t.drive.slot.coordinator.missing", sourceVid);
            // Without a coordinator, the target's own drive count is reported as the limit and the
            // slot is granted.
            return new DriveSlotReservationResult(true, 0, 0, availableDriveCount, availableDriveCount);
        }

        if (driveSlotBudget.maxTapeDriveDefaulted) {
            // maxTapeDrive was absent/invalid: the default of 1 is in effect.
            alerter.l7info(Options.prefixedBy(job, targetStorage),
                    "services.tape.job.bc2t.drive.slot.max.not.configured", sourceVid);
        }

        int configuredMaxTapeDrive = driveSlotBudget.configuredMaxTapeDrive;

        TapeResourceState tapeState = getTapeState(request);
        DriveSlotReservationResult reservationResult = driveSlotBudget.coordinatorState.tryReserveDriveSlotWithinBlockedBudget(
                tapeState, configuredMaxTapeDrive, availableDriveCount, targetDriveBudget.driveVids);
        int blockedDriveCount = reservationResult.getBlockedDriveCount();
        int targetBlockedDriveCount = reservationResult.getTargetBlockedDriveCount();
        int maxTapeDrive = reservationResult.getEffectiveMaxSlots();
        // Returned without logging; the caller compares the same count with the budget and fails
        // the object.
        if (blockedDriveCount >= configuredMaxTapeDrive) {
            return reservationResult;
        }

        // An effective limit of zero means no slot can be granted on this pass, so the result is
        // not reserved and the loop waits as DRIVE_BUSY.
        if (maxTapeDrive <= 0) {
            // No slot can be granted.
            alerter.l7info(Options.prefixedBy(job, targetStorage),
                    "services.tape.job.bc2t.drive.slot.effective.zero",
                    sourceVid, configuredMaxTapeDrive, availableDriveCount, blockedDriveCount, targetBlockedDriveCount);
            return reservationResult;
        }

        boolean reserved = reservationResult.isReserved();
        // For example, a deferred attempt with budget 2, four target drives and nothing blocked
        // gives
        // "deferred|sourceVid=...|configuredMaxTapeDrive=2|availableDriveCount=4|blockedDriveCount=0|targetBlockedDriveCount=0|effectiveMaxTapeDrive=2".
        String reservationSummary = (reserved ? "granted" : "deferred")
                + "|sourceVid=" + sourceVid
                + "|configuredMaxTapeDrive=" + configuredMaxTapeDrive
                + "|availableDriveCount=" + availableDriveCount
                + "|blockedDriveCount=" + blockedDriveCount
                + "|targetBlockedDriveCount=" + targetBlockedDriveCount
                + "|effectiveMaxTapeDrive=" + maxTapeDrive;
        String reservationDetail = driveSlotBudget.coordinatorState.describeDriveSlotReservationAttempt(tapeState, maxTapeDrive);
        maybeLogDriveSlotReservationAttempt(job, targetStorage, tapeState, reservationSummary, reservationDetail,
                reserved, sourceVid, configuredMaxTapeDrive, availableDriveCount, maxTapeDrive);
        return reservationResult;
    }

    /**
     * Returns null, meaning no run-wide limit, for targets that are not tape storage or when the
     * run has no coordinator. Otherwise the job's Max tape drive is clamped: null gives 1
     * (defaulted), 0 gives 1 (defaulted), 4 stays 4, and 250 becomes 100.
     */
    private DriveSlotBudget resolveBackupCopyToTapeDriveSlotBudget(final RunJobObjectActionRequest request,
            TargetTapeBackupStorage targetStorage) {
        if (!(targetStorage instanceof TapeLibrary)
                && !(targetStorage instanceof TapeMediaPool)
                && !(targetStorage instanceof TapeDevice)) {
            return null;
        }

        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return null;
        }

        Job job = request.getParentContext().getJob();
        Integer storedMaxTapeDrive = job.getJobOptions() != null
                ? job.getJobOptions().getMaxTapeDrive()
                : null;
        // Missing or values below 1 default to 1.
        boolean maxTapeDriveDefaulted = storedMaxTapeDrive == null || storedMaxTapeDrive < 1;
        int configuredMaxTapeDrive;
        if (maxTapeDriveDefaulted) {
            configuredMaxTapeDrive = 1;
        } else if (storedMaxTapeDrive > 100) {
            // Clamp to 100.
            configuredMaxTapeDrive = 100;
        } else {
            configuredMaxTapeDrive = storedMaxTapeDrive;
        }
        // The blocked count is read from the coordinator once, here, which is why the loop
        // rebuilds this budget on every pass.
        return new DriveSlotBudget(coordinatorState, configuredMaxTapeDrive, coordinatorState.getBlockedDriveCount(),
                maxTapeDriveDefaulted);
    }

    /**
     * Fails the object when blocked drives have used up the run's budget. The same key and both
     * counts are used for the logged error and the localized reason.
     */
    private RunJobObjectActionResponse driveSlotBudgetExhausted(final RunJobObjectActionRequest request,
            TargetTapeBackupStorage targetStorage, int configuredMaxTapeDrive, int blockedDriveCount) {
        String key = "services.tape.job.bc2t.drive.slot.budget.exhausted";
        String reason = Lang.get(key, configuredMaxTapeDrive, blockedDriveCount);
        alerter.l7error(Options.prefixedBy(request.getParentContext().getJob(), targetStorage), key,
                configuredMaxTapeDrive, blockedDriveCount);
        return RunJobObjectActionResponse.failed(reason);
    }

    /**
     * Fails the object when the target storage itself has no usable drive left; the target's drive
     * count and blocked count fill the message.
     */
    private RunJobObjectActionResponse targetDriveSlotBudgetExhausted(final RunJobObjectActionRequest request,
            TargetTapeBackupStorage targetStorage, int targetDriveCount, int targetBlockedDriveCount) {
        String key = "services.tape.job.bc2t.drive.slot.target.exhausted";
        String reason = Lang.get(key, targetDriveCount, targetBlockedDriveCount);
        alerter.l7error(Options.prefixedBy(request.getParentContext().getJob(), targetStorage), key,
                targetDriveCount, targetBlockedDriveCount);
        return RunJobObjectActionResponse.failed(reason);
    }

    /**
     * With multi-drive state, the summary and detail are logged only when they differ from the
     * last logged pair, so a loop that retries every second does not repeat identical lines.
     * Without such state, both lines are logged on every attempt.
     */
    private void maybeLogDriveSlotReservationAttempt(Job job, TargetTapeBackupStorage targetStorage,
            TapeResourceState tapeState, String reservationSummary, String reservationDetail, boolean reserved,
            String sourceVid, int configuredMaxTapeDrive, int availableDriveCount, int maxTapeDrive) {
        if (!(tapeState instanceof TapeMultiDriveJobObjectState)) {
            // No multi-drive state to remember the last log: always log.
            alerter.l7info(Options.prefixedBy(job, targetStorage), "services.tape.job.bc2t.drive.slot.reservation",
                    reserved ? "granted" : "deferred", sourceVid, configuredMaxTapeDrive, availableDriveCount,
                    maxTapeDrive);
            alerter.l7info(Options.prefixedBy(job, targetStorage), "services.tape.job.bc2t.drive.slot.reservation.detail",
                    reservationDetail);
            return;
        }

        String logSnapshot = reservationSummary + "|" + reservationDetail;
        boolean changed = !logSnapshot.equals(((TapeMultiDriveJobObjectState) tapeState).getLastDriveSlotReservationLogSnapshot());
        if (!changed) {
            return;
        }

        ((TapeMultiDriveJobObjectState) tapeState).setLastDriveSlotReservationLogSnapshot(logSnapshot);
        alerter.l7info(Options.prefixedBy(job, targetStorage), "services.tape.job.bc2t.drive.slot.reservation",
                reserved ? "granted" : "deferred", sourceVid, configuredMaxTapeDrive, availableDriveCount, maxTapeDrive);
        alerter.l7info(Options.prefixedBy(job, targetStorage), "services.tape.job.bc2t.drive.slot.reservation.detail",
                reservationDetail);
    }

    /**
     * The snapshot is the key followed by each argument after a '|', with null shown as "null",
     * for example "key|src|ALWAYS_START_WITH_NEW_TAPE". The message is logged only when this
     * differs from the last stored snapshot.
     */
    private void maybeLogCurrentRunCartridgeSelection(final RunJobObjectActionRequest request, Job job,
            TargetTapeBackupStorage targetStorage, String key, Object... args) {
        TapeResourceState tapeState = getTapeState(request);
        if (!(tapeState instanceof TapeMultiDriveJobObjectState)) {
            alerter.l7info(Options.prefixedBy(job, targetStorage), key, args);
            return;
        }

        StringBuilder snapshotBuilder = new StringBuilder(key);
        for (Object arg : args) {
            snapshotBuilder.append('|').append(String.valueOf(arg));
        }
        String logSnapshot = snapshotBuilder.toString();
        TapeMultiDriveJobObjectState multiDriveState = (TapeMultiDriveJobObjectState) tapeState;
        if (logSnapshot.equals(multiDriveState.getLastCurrentRunCartridgeSelectionLogSnapshot())) {
            return;
        }

        multiDriveState.setLastCurrentRunCartridgeSelectionLogSnapshot(logSnapshot);
        alerter.l7info(Options.prefixedBy(job, targetStorage), key, args);
    }

    // A failed library drive listing yields no budget instead of aborting the wait loop.
    private TargetDriveBudget resolveOwnJobTurnTargetDriveBudget(TargetTapeBackupStorage targetStorage,
            MediaPoolDriveSnapshot mediaPoolDriveSnapshot) throws Throwable {
        // Only TapeLibraryServiceException is caught here. Other failures still propagate to
        // doSelect and fail the object.
        if (targetStorage instanceof TapeLibrary) {
            try {
                List<TapeLibraryDrive> drives = tapeLibraryService.getDrives((TapeLibrary) targetStorage, false);
                return drives == null ? null : createTargetDriveBudget(drives);
            } catch (TapeLibraryServiceException e) {
                alerter.error(e);
                return null;
            }
        }

        // A pool without a snapshot gives no budget rather than a live query, so the turn wait is
        // skipped for that pass.
        if (targetStorage instanceof TapeMediaPool && mediaPoolDriveSnapshot == null) {
            return null;
        }
        return resolveTargetStorageDriveBudget(targetStorage, mediaPoolDriveSnapshot);
    }

    /**
     * Builds the drive budget of any tape target: a library's drives; a pool's snapshot or,
     * without one, its standalone drives plus the drives of its libraries; and a single drive for
     * any other device. Non-tape targets give null. Unlike the own-turn variant, failures
     * propagate to the caller.
     */
    private TargetDriveBudget resolveTargetStorageDriveBudget(TargetTapeBackupStorage targetStorage,
            MediaPoolDriveSnapshot mediaPoolDriveSnapshot) throws Throwable {
        if (targetStorage instanceof TapeLibrary) {
            return createTargetDriveBudget(tapeLibraryService.getDrives((TapeLibrary) targetStorage, false));
        }

        if (targetStorage instanceof TapeMediaPool) {
            // Reuse the snapshot when available.
            if (mediaPoolDriveSnapshot != null) {
                return createTargetDriveBudget(mediaPoolDriveSnapshot.drives);
            }
            TapeMediaPool tapeMediaPool = (TapeMediaPool) targetStorage;
            // A MediaPool spans standalone drives and library drives.
            List<Drive> drives = new ArrayList<>(tapeDriveService.getByMediaPool(tapeMediaPool));
            for (TapeLibrary tapeLibrary : tapeLibraryService.getByMediaPool(tapeMediaPool)) {
                drives.addAll(tapeLibraryService.getDrives(tapeLibrary, false));
            }
            return createTargetDriveBudget(drives);
        }

        if (targetStorage instanceof TapeDevice) {
            // Any other tape device counts as a single drive.
            Set<String> driveVids = new HashSet<>();
            driveVids.add(InventoryTypeService.toVid(targetStorage));
            // The device's own vid stands in as its only drive vid.
            return new TargetDriveBudget(1, driveVids);
        }

        return null;
    }

    /**
     * Counts distinct non-null drive vids. For example, drives A, A and null give a count of 1, so
     * a drive listed both directly and through a library is counted once.
     */
    private TargetDriveBudget createTargetDriveBudget(List<? extends Drive> drives) {
        Set<String> driveVids = new HashSet<>();
        for (Drive drive : drives) {
            if (drive != null) {
                driveVids.add(InventoryTypeService.toVid(drive));
            }
        }
        return new TargetDriveBudget(driveVids.size(), driveVids);
    }

    /**
     * Advances the coordinator's turn order past this source so that the next waiting source can
     * go ahead. Without a coordinator nothing happens. The literal "null" is used when the context
     * has no source info, matching getSourceVid.
     */
    public void markJobObjectCompleted(RunJobObjectActionRequest request) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState != null) {
            String sourceVid = request.getContext().getSrcInfo() == null
                    ? "null"
                    : request.getContext().getSrcInfo().getVid();
            coordinatorState.markCompleted(sourceVid);
            alerter.l7info(Options.prefixedBy(request.getParentContext().getJob()),
                    "services.tape.job.bc2t.order.advanced", sourceVid);
        }
    }

    // True when completion after a drive-empty failure has to wait for an earlier active reserved source.
    public boolean shouldDelayCompletionAfterDriveEmpty(final RunJobObjectActionRequest request) {
        TapeResourceState tapeState = getTapeState(request);
        // Delay applies only with multi-drive state, only when the drive-empty flag was set by
        // markDelayCompletionAfterDriveEmptyIfNeeded, and only while the coordinator reports an
        // earlier source that is still active with a reserved slot.
        if (!(tapeState instanceof TapeMultiDriveJobObjectState multiDriveState)) {
            return false;
        }

        if (!multiDriveState.isDelayCompletionAfterDriveEmpty()) {
            return false;
        }

        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        return coordinatorState != null && coordinatorState.hasEarlierActiveReservedSource(getSourceVid(request));
    }

    /**
     * Without multi-drive state the source is marked completed at once. Otherwise it waits, in
     * signal chunks, until no earlier active reserved source remains, the object is stopped or the
     * tape wait timeout passes. The finally block clears the delay flag and marks the source
     * completed on every exit, including a timeout or an interrupt.
     */
    public void awaitEarlierActiveSourcesThenMarkCompleted(final RunJobObjectActionRequest request) {
        TapeResourceState tapeState = getTapeState(request);
        if (!(tapeState instanceof TapeMultiDriveJobObjectState multiDriveState)) {
            markJobObjectCompleted(request);
            return;
        }

        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        // Wait at most the configured tape wait timeout, in chunks of BC2T_SIGNAL_WAIT_CHUNK_MS.
        long waitTimeoutMillis = tapeService.getWaitTimeOutInMilliseconds();
        // The deadline is computed once up front. For example, a 600,000 ms timeout allows ten
        // minutes in total, however many chunks the wait is split into.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitTimeoutMillis);
        try {
            while (coordinatorState != null
                    && coordinatorState.hasEarlierActiveReservedSource(getSourceVid(request))
                    && !request.getContext().isStopped()) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) {
                    alerter.l7info(Options.prefixedBy(request.getParentContext().getJob()),
                            "services.tape.job.bc2t.await.earlier.timeout",
                            getSourceVid(request), waitTimeoutMillis);
                    return;
                }
                // A remainder under one millisecond rounds down to 0 and is raised to 1, so
                // awaitSignal never gets a zero wait.
                long remainingMillis = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
                long waitChunk = Math.min(BC2T_SIGNAL_WAIT_CHUNK_MS, remainingMillis);
                try {
                    coordinatorState.awaitSignal(waitChunk);
                } catch (InterruptedException e) {
                    // The interrupt is re-flagged and the method returns; the finally block still
                    // marks the source completed.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            // Always clear the delay flag and mark the source completed.
            multiDriveState.setDelayCompletionAfterDriveEmpty(false);
            markJobObjectCompleted(request);
        }
    }

    /**
     * Sets the delay flag to true or false on every call, so a successful write clears a flag left
     * by an earlier drive-empty failure. Without multi-drive state it returns false and changes
     * nothing.
     */
    public boolean markDelayCompletionAfterDriveEmptyIfNeeded(final RunJobObjectActionRequest request,
            RunDataCopyResponse runDataCopyResponse, TapeCartridge targetCartridge) throws Exception {
        TapeResourceState tapeState = getTapeState(request);
        if (!(tapeState instanceof TapeMultiDriveJobObjectState multiDriveState)) {
            return false;
        }

        boolean shouldDelay = isDriveEmptyWriteFailure(request, runDataCopyResponse, targetCartridge);
        multiDriveState.setDelayCompletionAfterDriveEmpty(shouldDelay);
        return shouldDelay;
    }

    /**
     * After a drive-empty write failure, the cartridge is blocked for the rest of the run, so no
     * source selects it again, and every waiting source is woken to re-evaluate. Returns whether
     * it blocked anything.
     */
    public boolean blockCurrentRunTargetCartridgeAfterDriveEmptyIfNeeded(final RunJobObjectActionRequest request,
            RunDataCopyResponse runDataCopyResponse, TapeCartridge targetCartridge) throws Exception {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null || targetCartridge == null) {
            return false;
        }

        if (!isDriveEmptyWriteFailure(request, runDataCopyResponse, targetCartridge)) {
            return false;
        }

        coordinatorState.blockRunTargetCartridge(InventoryTypeService.toVid(targetCartridge));
        coordinatorState.signalAll();
        return true;
    }

    // After a drive-empty write failure block the current drive for this run and wake the waiting sources.
    public boolean blockCurrentDriveAfterDriveEmptyIfNeeded(final RunJobObjectActionRequest request,
            RunDataCopyResponse runDataCopyResponse, TapeCartridge targetCartridge) throws Exception {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        TapeResourceState tapeState = getTapeState(request);
        if (coordinatorState == null || tapeState == null || tapeState.getDriveVid() == null) {
            return false;
        }

        if (!isDriveEmptyWriteFailure(request, runDataCopyResponse, targetCartridge)) {
            return false;
        }

        // Blocking first and signalling second means woken sources already see the drive as
        // blocked when they re-check.
        coordinatorState.blockDrive(tapeState.getDriveVid());
        coordinatorState.signalAll();
        return true;
    }

    /**
     * Does nothing without a coordinator or a cartridge; otherwise other sources can find the
     * cartridge through the run cartridge list.
     */
    private void registerCurrentRunTargetCartridge(final RunJobObjectActionRequest request, TapeCartridge targetCartridge) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null || targetCartridge == null) {
            return;
        }

        coordinatorState.registerRunTargetCartridge(InventoryTypeService.toVid(targetCartridge));
        alerter.l7info(Options.prefixedBy(request.getParentContext().getJob(), getTargetTapeBackupStorage(request)),
                "services.tape.job.bc2t.current.run.cartridge.registered",
                getSourceVid(request), targetCartridge.toShortString());
    }

    private String getSourceVid(final RunJobObjectActionRequest request) {
        // The literal "null" serves as the source key when there is no source info, and the
        // coordinator calls receive that same key.
        return request.getContext().getSrcInfo() == null ? "null" : request.getContext().getSrcInfo().getVid();
    }

    /**
     * Decides in order whether the chosen cartridge must be erased. An empty cartridge never is; a
     * BACKUP_EMPTY or marked-free cartridge always is. A cartridge with backups that this object
     * has not erased yet is erased when auto-erase is on and all its backups may be erased, or
     * when it is full and holds only incomplete savepoints. Drive-empty failures in multi-drive
     * runs are retryable.
     */
    public RunJobObjectActionResponse checkAndEraseCartridge(RunJobObjectActionRequest request, DateTime jobRunDatetime) {
        try {
            DateTime startTime = DateTime.now();
            JobRunContext context = request.getParentContext();
            Job job = context.getJob();

            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

            TapeResourceState tapeBackupState = getTapeState(request);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                    "services.tape.erase.tape.cartridge.checking", targetCartridge.toStringForEraseChecking());

            boolean needToErase = false;
            if (targetCartridge.isEmpty()) {
                needToErase = false;

            } else if (TAPE_CARTRIDGE_STATE.BACKUP_EMPTY == targetCartridge.getState()) {
                needToErase = true;

                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                        "services.tape.erase.tape.cartridge.empty.backups");

            } else if (targetCartridge.isMarkedAsFree()) {
                needToErase = true;

                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                        "services.tape.erase.tape.cartridge.marked.as.free", targetCartridge.getMarkedAsFreeDate());

            } else if (targetCartridge.hasBackups() && !tapeBackupState.isErasedCartridge(targetCartridge.getId())) {
                // Boolean.parseBoolean is true only for "true" in any case, so a missing setting
                // means auto-erase is off.
                String autoErase = settingsService.getValue("system.tape.auto.erase.expired");
                if (Boolean.parseBoolean(autoErase)) {
                    needToErase = tapeBackupService.canEraseCartridge(targetCartridge, jobRunDatetime).isCanErase();
                    if (needToErase) {
                        alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                                "services.tape.erase.tape.cartridge.all.expired");
                    }
                }

                if (!needToErase && TAPE_CARTRIDGE_STATE.BACKUP_FULL == targetCartridge.getState()) {
                    boolean canEraseFullCartridgeContainOnlyIncompleteSavepoint = tapeBackupService
                            .canEraseFullCartridgeContainOnlyIncompleteSavepoint(targetCartridge);
                    if (canEraseFullCartridgeContainOnlyIncompleteSavepoint) {
                        needToErase = true;
                        alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                                "services.tape.erase.tape.cartridge.incomplete.backups");
                    }
                }
            }

            if (needToErase) {
                TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());
                tapeService.getTapeDeviceJobServiceIntegration(targetDevice).eraseCartridge(job, targetCartridge);
                // The id is recorded so that a repeated check in this job object does not erase
                // the same cartridge again through the has-backups branch.
                tapeBackupState.eraseCartridge(targetCartridge.getId());
            }

            targetCartridge = gr.reattach(targetCartridge);
            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                    "services.tape.erase.tape.cartridge.finished", needToErase, targetCartridge.toStringForEraseChecking(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            // Only drive-empty errors in a multi-drive run with a coordinator become retryable,
            // and the source is then marked as retry-waiting. Other errors fail the object without
            // a retry flag.
            if (shouldRetryWhenError(request, t)) {
                markSourceRetryWaitingForDriveEmpty(request);
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.erase.tape.cartridge.failed"))
                        .setCanRetry(true);
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.erase.tape.cartridge.failed"));
        }
    }

    /**
     * Initializes an empty cartridge, linking it to the previous uuid, stores the result in the
     * state and adds it to the target pool when it has none. A non-empty cartridge is accepted as
     * it is, unless a previous uuid was given, since a continuation needs a fresh cartridge. On
     * success the cartridge is recorded as the job's last target.
     */
    public RunJobObjectActionResponse checkAndInitTapeCartridge(RunJobObjectActionRequest request, String prevUuid) {
        try {
            DateTime startTime = DateTime.now();
            JobRunContext context = request.getParentContext();
            Job job = context.getJob();

            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                    "services.tape.initialize.tape.cartridge.starts", prevUuid,
                    targetCartridge.toStringForInitialize());

            boolean needToInit = false;
            if (targetCartridge.isEmpty()) {
                needToInit = true;

                TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());
                //try to init it now...
                targetCartridge = tapeService.getTapeDeviceJobServiceIntegration(targetDevice).initCartridge(job, targetCartridge, prevUuid);

                //keep the initialized tape cartridge in the job object state
                TapeResourceState tapeBackupState = getTapeState(request);
                tapeBackupState.setTapeCartridge(targetCartridge);
                // The fresh cartridge is recorded as erased, so a later erase check in this object
                // does not erase it again.
                tapeBackupState.eraseCartridge(targetCartridge.getId());

                if (tapeService.isMediaPool(targetStorage) && targetCartridge.getMediaPool() == null) {
                    alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                            "services.tape.initialize.tape.cartridge.add.to.mediapool");
                    tapeCartridgeService.updateMediapool(targetCartridge.getId(), (TapeMediaPool) targetStorage);
                }

            } else if (prevUuid != null && !prevUuid.isEmpty()) {
                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                        "services.tape.initialize.tape.cartridge.invalid.cartridge",
                        StringUtils.toString(targetCartridge));
                // A bare exception routes into the catch below, which resets prepared resources
                // and returns the init failure.
                throw new Exception();
            }

            targetCartridge = gr.reattach(targetCartridge);
            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge),
                    "services.tape.initialize.tape.cartridge.finished", needToInit,
                    targetCartridge.toStringForInitialize(), RenderingUtils.prettySeconds(startTime, DateTime.now()));

            //update the last target backup object storage in the job.
            updateLastTarget(job, targetStorage, targetCartridge);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            if (shouldRetryWhenError(request, t)) {
                markSourceRetryWaitingForDriveEmpty(request);
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.initialize.tape.cartridge.failed"))
                        .setCanRetry(true);
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.initialize.tape.cartridge.failed"));
        }
    }

    /**
     * Writes the cartridge vid as the job's last target storage inside a write block.
     * getLastTargetCartridgeInJob reads this vid when a later run appends.
     */
    private void updateLastTarget(Job job, TargetTapeBackupStorage targetStorage,
                                  TapeCartridge targetBackupObjectStorage) throws Exception {
        gr.write(() -> {
            Job localJob = gr.reattach(job);
            localJob.setLastBackupObjectStorageVid(InventoryTypeService.toVid(targetBackupObjectStorage));
            gr.saveAndFlush(localJob);
        });

        alerter.l7info(Options.prefixedBy(targetStorage, targetBackupObjectStorage),
                "services.tape.initialize.tape.cartridge.last.target", InventoryTypeService.toVid(targetBackupObjectStorage));
    }

    /**
     * True when a backup copy to tape object with multi-drive state still holds locks, a
     * transporter load, a bandwidth request, or a drive slot known to the coordinator. The slot
     * check needs a coordinator, because && binds tighter than ||.
     */
    public boolean hasRetainedTapeResources(JobObjectRunContext context) {
        if (!context.getJob().isBackupCopyToTape()) {
            return false;
        }

        TapeMultiDriveJobObjectState state = context.getActionState(TapeMultiDriveJobObjectState.class);
        if (state == null) {
            return false;
        }

        TapeMultiDriveCoordinatorState coordinator = getTapeMultiDriveCoordinatorState(context.getParentContext());
        return state.getLocks() != null
                || state.getLoadResult() != null
                || state.getBandwidthAllocationRequestUuid() != null
                || coordinator != null && coordinator.isDriveSlotReserved(state);
    }

    /**
     * Each release step goes through runSafely, so one failure does not skip the rest. Unlocking
     * comes before clearing, because clearing first would lose the locks to unlock. Releasing the
     * drive slot and signalling the coordinator sit in the finally block, so sources waiting for a
     * slot are woken even if an earlier step throws.
     */
    public void releasePreparedResourcesAfterJobObjectRun(final RunJobObjectActionRequest request) {
        TapeResourceState tapeJobState = getTapeState(request);
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        try {
            runSafely(() -> lockService.unlock(
                    tapeJobState.getLocks()), "lockService.unlock");
            runSafely(tapeJobState::clearLocks, "tapeJobState.clearLocks");
            runSafely(() -> removeTransporterLoad(
                    request), "removeTransporterLoad");
            runSafely(() -> removeAllocatedBandwidth(
                    request), "removeAllocatedBandwidth");
            runSafely(() -> tapeJobState.setBandwidthAllocationRequestUuid(null),
                    "setBandwidthAllocationRequestUuid(null)");
        } finally {
            runSafely(() -> releaseReservedTapeDriveSlot(
                    request), "releaseReservedTapeDriveSlot");
            if (coordinatorState != null) {
                runSafely(coordinatorState::signalAll, "coordinatorState.signalAll");
            }
        }
    }

    private boolean shouldRetryWhenError(final RunJobObjectActionRequest request, Throwable throwable) {
        if (!shouldRetryTapeActionError(request)) {
            return false;
        }

        // Only errors whose cause chain contains a drive-empty condition qualify, and only in runs
        // where tape action retries are enabled.
        return isDriveEmptyError(throwable);
    }

    private boolean shouldRetryTapeActionError(final RunJobObjectActionRequest request) {
        Job job = request.getParentContext().getJob();
        Integer configuredMaxTapeDrive = job.getJobOptions() != null ? job.getJobOptions().getMaxTapeDrive() : null;
        // Uses the raw option, not the clamped budget. For example, null or 1 disables retries,
        // while 2 enables them when a coordinator exists.
        return configuredMaxTapeDrive != null
                && configuredMaxTapeDrive > 1
                && getTapeMultiDriveCoordinatorState(request.getParentContext()) != null;
    }

    private void markSourceRetryWaitingForDriveEmpty(final RunJobObjectActionRequest request) {
        TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return;
        }

        // The retry interval setting is in minutes and defaults to 15, giving 900,000 ms passed to
        // the coordinator; the signal wakes sources that should see the new retry state.
        int retryIntervalMinutes = settingsService.getIntegerValue("system.job.run.retry.interval", 15);
        coordinatorState.markRetryWaiting(getSourceVid(request), TimeUnit.MINUTES.toMillis(retryIntervalMinutes));
        coordinatorState.signalAll();
    }

    protected boolean isDriveEmptyWriteFailure(final RunJobObjectActionRequest request,
        RunDataCopyResponse runDataCopyResponse, TapeCartridge targetCartridge) {
        // All of these must hold: retries are enabled for the run, a response and a cartridge are
        // given, and the plugin reported an incomplete backup. Only then is the cause chain
        // inspected.
        if (!shouldRetryTapeActionError(request)
                || runDataCopyResponse == null
                || targetCartridge == null
                || !runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.INCOMPLETE_BACKUP)) {
            return false;
        }

        return isDriveEmptyError(runDataCopyResponse.getCause());
    }

    private boolean isDriveEmptyError(Throwable throwable) {
        // Walks the whole cause chain, so a drive-empty exception wrapped several levels deep is
        // still found. It matches either the dedicated exception type or a TapeException whose
        // reason is TAPE_DRIVE_EMPTY.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof TapeLibraryDriveEmptyException) {
                return true;
            }

            if (current instanceof TapeException
                    && ((TapeException) current).getReason() == TapeConstants.REASON.TAPE_DRIVE_EMPTY) {
                return true;
            }
        }
        return false;
    }
}
