/*
 * Recovers data from tape by gathering, for each job object, a locked source cartridge, a drive,
 * the cartridge's move into that drive and the transporters, always in that order and stopping at
 * the first step that does not succeed. Job-wide progress lives in the parent context's
 * TapeCartridgeExecutionOrderState, while the savepoint and cartridge being read live in each
 * object's RecoveryBackupFromTapeJobObjectState. When a cartridge is offline or busy, the
 * cartridge lock loops with two-minute pauses until a timeout, refreshing devices between
 * attempts. A shared wait queue orders competing jobs by priority, and a separate probe loop waits
 * for a drive still reserved by an earlier command.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex146;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex33;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex34;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex128;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.TapePartChainIncompleteException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.DriveProbe;
import com.company.product.services.tape.core.DriveProbeTarget;
import com.company.product.services.tape.core.TapeDriveReleaseService;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class AbstractRecoveryTapeBackupJobService extends AbstractTapeJobService {
    @Autowired
    protected SourceCartridgeWaitQueue sourceCartridgeWaitQueue;

    /**
     * Moves a job object to the given savepoint and makes sure every tape resource is held for it.
     * Example: savepoints A then B. The first call with A makes A's first cartridge current. A
     * later call with B only records B's first cartridge as the next one; the block below then
     * ejects the current cartridge and makes B's cartridge current before any resources are locked
     * again.
     */
    public RunJobObjectActionResponse selectAndLockJobResources(RunJobObjectActionRequest request, Savepoint savepoint) {
        try {
            SourceObject sourceObject = request.getContext().getSourceObject();

            TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            // No savepoint yet means this is the object's first call.
            if (recoveryState.getCurrentSavepoint() == null) {
                alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.first.sp");
                TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);
                recoveryState.setCurrentSavepoint(savepoint);
                recoveryState.setCurrentCartridge(sourceCartridge);
                // The shared state takes the cartridge before the null check, so a savepoint with
                // no cartridge leaves null there when this returns failed.
                tapeJobContextState.setTapeCartridge(sourceCartridge);
                if (sourceCartridge == null) {
                    alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.source.cartridge.not.found");
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.source.cartridge.not.found"));
                }
            } else if (!recoveryState.getCurrentSavepoint().getId().equals(savepoint.getId())) {
                alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.next.sp");

                TapeCartridge nextCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);
                if (nextCartridge == null) {
                    alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.next.source.cartridge.not.found",
                            recoveryState.getCurrentCartridge());
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
                }
                // The savepoint advances only after its cartridge is found, so a failed lookup
                // leaves the state on the previous savepoint.
                recoveryState.setCurrentSavepoint(savepoint);
                recoveryState.setNextCartridge(nextCartridge);
            } else {
                alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.same.sp");
            }

            // No eject happens when both savepoints start on the same cartridge. The next
            // cartridge can also come from selectNextCartridge.
            if (recoveryState.hasNextCartridge() && !recoveryState.theSameCurrentAndNextCartridge()) {
                TapeCartridge nextCartridge = gr.reattach(recoveryState.getNextCartridge());
                alerter.l7info(Options.prefixedBy(savepoint, nextCartridge), "services.tape.job.next.source.cartridge.request",
                        nextCartridge.toShortString());

                // The eject targets the cartridge that is still current, so it must run before the
                // current cartridge is replaced two lines below.
                tapeService.ejectCartridgeInJobRunning(request.getContext().getJob(), recoveryState.getCurrentCartridge());

                // Drops what was prepared for the ejected cartridge before the new cartridge
                // becomes current.
                resetPreparedResources(request);
                recoveryState.setNextCartridge(null);
                recoveryState.setCurrentCartridge(nextCartridge);
                tapeJobContextState.setTapeCartridge(nextCartridge);
            }

            // Returns at once when an earlier call already collected everything for the job, for
            // instance for another savepoint on the same cartridge.
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                alerter.l7info(Options.prefixedBy(savepoint), "services.tape.job.same.all");
                return RunJobObjectActionResponse.succeeded();
            }

            TapeCartridge currentCartridge = recoveryState.getCurrentCartridge();
            alerter.l7info(Options.prefixedBy(savepoint, currentCartridge), "services.tape.job.select.resources.start");
            // True selects the object's current cartridge and skips the wait queue and the
            // transporter-first step.
            RunJobObjectActionResponse response = lockSourceCartridge(request, true);
            if (!response.isOk()) {
                return response;
            }

            // The device and its assigned transporter are read from the cartridge only after the
            // lock is held.
            currentCartridge = gr.reattach(recoveryState.getCurrentCartridge());
            TapeDevice tapeDevice = gr.reattach(currentCartridge.getDevice());
            TransporterHost transporter = gr.reattach(tapeDevice.getAssignedTransporter());
            recoveryState.setCurrentCartridgeTransporter(transporter);
            tapeJobContextState.setTapeCartridge(currentCartridge);

            // The remaining steps run in a fixed order; each returns its own response on the first
            // failure.
            response = selectAndLockSourceTapeDrive(request);
            if (!response.isOk()) {
                return response;
            }

            response = moveTapeCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockTransporters(request);
            if (!response.isOk()) {
                return response;
            }

            // Marked only after all four steps succeed; the flag is what lets later calls take the
            // early return above.
            tapeJobContextState.setHasAllResourcesForJob(true);
            alerter.l7info(Options.prefixedBy(savepoint, currentCartridge), "services.tape.job.select.resources.finished",
                    tapeJobContextState.toBackupLocationString());
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            return response;
        } catch (Throwable t) {
            resetPreparedResources(request);
            alerter.error(t);
            TapePartChainIncompleteException incomplete = TapePartChainIncompleteException.findInCauseChain(t);
            if (incomplete != null) {
                return RunJobObjectActionResponse.failed(incomplete.getMessage());
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.select.resources.failed"));
        }
    }

    /**
     * Returns a failed response for the first savepoint whose tape part chain is missing, and null
     * when all are complete or the list is empty, so callers treat null as success.
     */
    protected RunJobObjectActionResponse checkTapePartChains(List<Savepoint> savepoints) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() {
                for (Savepoint sp : savepoints) {
                    Savepoint localSp = gr.reattach(sp);
                    if (localSp.isTapePartChainMissing()) {
                        alerter.l7error(Options.prefixedBy(localSp), "services.tape.job.sp.tape.parts.incomplete",
                                localSp.toShortString(), localSp.getTapeCartridgeNames());
                        return (T) RunJobObjectActionResponse.failed(new TapePartChainIncompleteException(localSp).getMessage());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Asks the cartridge service for the cartridge after the current one and stores it only as the
     * next cartridge; selectAndLockJobResources performs the switch on its next call. Fails when
     * there is no further cartridge.
     */
    public RunJobObjectActionResponse selectNextCartridge(RunJobObjectActionRequest request) throws TapeCartridgeServiceException {
        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
        TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(recoveryState.getCurrentCartridge());
        if (nextCartridge == null) {
            alerter.l7info(Options.prefixedBy(recoveryState.getCurrentCartridge()), "services.tape.job.next.source.cartridge.not.found",
                    recoveryState.getCurrentCartridge());
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
        }

        recoveryState.setNextCartridge(nextCartridge);

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Waits until the drive recorded in the tape state is no longer kept reserved by an earlier
     * command. The deadline is start plus the tape wait timeout, or start plus PROBE_WAIT_MILLIS
     * when the timeout is zero or negative; with a timeout of 600000 ms the probe gives up 600000
     * ms after start.
     */
    public RunJobObjectActionResponse waitForPreviousDriveCommand(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            TapeResourceState tapeJobState = getTapeState(request);
            Drive drive = InventoryUtils.get(gr, tapeJobState.getDriveVid());
            TapeDevice device = InventoryUtils.get(gr, tapeJobState.getDeviceVid());
            DriveProbeTarget target = drive != null && device != null
                    ? tapeService.getTapeDeviceJobServiceIntegration(device).createProbeTarget(device, drive)
                    : null;
            // With no drive, no device or no probe target there is nothing to wait for, so the
            // step succeeds.
            if (target == null) {
                return RunJobObjectActionResponse.succeeded();
            }

            AccountInfo account = BasicAccountInfo.createSystem();
            // The probe key combines the system account with the drive's vid.
            String key = TapeDriveReleaseService.keyOf(account, tapeJobState.getDriveVid());
            long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
            long startMillis = nowMillis();
            DateTime startTime = new DateTime(startMillis);
            JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
            long deadline = startMillis + (waitTimeout > 0 ? waitTimeout : TapeDriveReleaseService.PROBE_WAIT_MILLIS);

            alerter.l7info(Options.prefixedBy(drive), "services.tape.job.drive.release.retry.wait");
            while (true) {
                DriveProbe probe;
                // The gate yield covers only the blocking probe and is closed before the result is
                // examined.
                try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                    probe = tapeDriveReleaseService.probeAndWait(key, target, account, deadline,
                            () -> shouldStopWaiting(request));
                }

                // A null probe is handled like a stop request.
                if (probe == null || shouldStopWaiting(request)) {
                    return RunJobObjectActionResponse.stopped();
                }

                // Drive free: any waiting mark set by an earlier pass is cleared and the elapsed
                // seconds are logged.
                if (!probe.keepsDriveReserved()) {
                    if (step.getStartedWaiting() != null) {
                        jobExecutionStepService.markNotWaiting(step);
                    }
                    alerter.l7info(Options.prefixedBy(drive), "services.tape.job.drive.release.retry.idle",
                            probe, RenderingUtils.prettySeconds(startTime, new DateTime(nowMillis())));
                    return RunJobObjectActionResponse.succeeded();
                }

                // With the timeout off, no waiting mark is set and the first busy probe fails the
                // step, reporting the time actually waited.
                boolean waitOff = waitTimeout <= 0;
                if (!waitOff && step.getStartedWaiting() == null) {
                    step = jobExecutionStepService.markWaiting(step, JobExecutionStep.WAITING_REASON.DRIVE_BUSY, InventoryTypeService.toVid(drive), new DateTime(), waitTimeout);
                }

                long waited = nowMillis() - startMillis;
                // Example: timeout 300000 ms and 310000 ms waited gives EventJoex34 with 300000
                // and a failure that may not be retried.
                if (waitOff || waited >= waitTimeout) {
                    BackupObject sourceBo = InventoryUtils.get(gr, request.getContext().getSourceObject().getSourceVid());
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo,
                            "common.backup", waitOff ? waited : waitTimeout));
                    return RunJobObjectActionResponse.failed().setReason(Lang.toKey("services.tape.job.drive.release.retry.timeout")).setCanRetry(false);
                }

                // Otherwise the loop pauses and probes again.
                if (!pauseBeforeNextProbe(request, deadline)) {
                    return RunJobObjectActionResponse.stopped();
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    /**
     * The pause ends at the earlier of now plus 120000 ms and the deadline, and sleeps in slices
     * of at most 1000 ms, checking for a stop before each. Example: with the deadline 45000 ms
     * away, the pause ends at the deadline after about 45 slices; a deadline already passed skips
     * the loop entirely.
     */
    private boolean pauseBeforeNextProbe(RunJobObjectActionRequest request, long deadline) {
        long pauseEnd = Math.min(nowMillis() + 120000L, deadline);
        try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
            for (long left = pauseEnd - nowMillis(); left > 0; left = pauseEnd - nowMillis()) {
                if (shouldStopWaiting(request)) {
                    return false;
                }
                try {
                    sleepBeforeNextProbe(Math.min(1000L, left));
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so callers still see it, and the pause
                    // reports a stop.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return !shouldStopWaiting(request);
    }

    /**
     * True when the object or the whole job is stopped, the schedule's end time is out of limits,
     * or the thread is interrupted.
     */
    private static boolean shouldStopWaiting(RunJobObjectActionRequest request) {
        JobRunContext context = request.getParentContext();
        return request.getContext().isStopped()
                || context.isStopped()
                || !context.isScheduleEndTimeInLimits()
                || Thread.currentThread().isInterrupted();
    }

    /**
     * The drive-release wait takes all its time readings here and all its sleeps from
     * sleepBeforeNextProbe; lockSourceCartridge and waitBeforeCartridgeRetry use DateTime and
     * Thread.sleep directly.
     */
    protected long nowMillis() {
        return System.currentTimeMillis();
    }

    protected void sleepBeforeNextProbe(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Gathers resources for the repository path, where the cartridge lock runs without the
     * recoverToVm flag. When the cartridge already sits in a device and nothing is loaded yet,
     * lockSourceCartridge answers WAITING, so transporters are taken first and the lock is tried
     * again.
     */
    public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            SourceObject sourceObject = request.getContext().getSourceObject();

            TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                return RunJobObjectActionResponse.succeeded();
            }

            RunJobObjectActionResponse response;
            try {
                do {
                    // Transporters are taken early only while no load result exists and the
                    // cartridge is in a device.
                    if (tapeJobContextState.getLoadResult() == null && isSourceCartridgeInDevice(request)) {
                        RunJobObjectActionResponse transporterResponse = selectAndLockTransporters(request, true);
                        // A WAITING answer from the transporters is tolerated; the loop tries the
                        // cartridge lock again.
                        if (!transporterResponse.isOk() && transporterResponse.getResult() != JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                            return transporterResponse;
                        }
                    }

                    response = lockSourceCartridge(request, false);
                } while (response.getResult() == JobObjectRunStrategy.ACTION_RESULT.WAITING);
            } finally {
                // Leaves the wait queue however the loop ends, including by exception.
                leaveSourceCartridgeWaitQueue(request);
            }

            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockSourceTapeDrive(request);
            if (!response.isOk()) {
                return response;
            }

            response = moveTapeCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            // Transporters are locked here only if the early path did not already produce a load
            // result.
            if (tapeJobContextState.getLoadResult() == null) {
                response = selectAndLockTransporters(request, false);
                if (!response.isOk()) {
                    return response;
                }
            }

            tapeJobContextState.setHasAllResourcesForJob(true);
            alerter.l7info("services.tape.job.select.resources.finished", tapeJobContextState.toBackupLocationString());
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            return response;
        } catch (Throwable t) {
            // Every error, whatever its cause, is reported with the cartridge-lock failure
            // message.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
        }
    }

    /**
     * True only when the current target cartridge in the job context exists, is not offline and
     * has a device.
     */
    protected boolean isSourceCartridgeInDevice(RunJobObjectActionRequest request) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() {
                TapeCartridge cartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                return (T) Boolean.valueOf(cartridge != null
                        && cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE
                        && cartridge.getDevice() != null);
            }
        });
    }

    /**
     * True while nothing is loaded yet and the cartridge sits in a device.
     */
    private boolean mustTakeTransporterFirst(RunJobObjectActionRequest request, TapeCartridge cartridge) {
        return getTapeState(request).getLoadResult() == null
                && cartridge.getDevice() != null;
    }

    /**
     * Records the cartridge in the tape state without locking it and answers WAITING, which makes
     * doSelect lock transporters and retry.
     */
    private RunJobObjectActionResponse takeTransporterFirst(RunJobObjectActionRequest request, TapeCartridge cartridge) {
        getTapeState(request).setTapeCartridge(cartridge);
        alerter.l7info(Options.prefixedBy(cartridge), "services.tape.job.lock.cartridge.transporter.first");
        return RunJobObjectActionResponse.waiting(Lang.get("services.tape.job.lock.cartridge.transporter.first"));
    }

    /**
     * The priority is null when the job has no options.
     */
    private boolean hasSourceCartridgeWaiterAhead(Job job, TapeCartridge cartridge) {
        return sourceCartridgeWaitQueue.hasWaiterAhead(cartridge.getId(), job.getId(), getJobPriority(job));
    }

    /**
     * A null cartridge does not join the queue.
     */
    private void joinSourceCartridgeWaitQueue(Job job, TapeCartridge cartridge) {
        if (cartridge != null) {
            sourceCartridgeWaitQueue.join(cartridge.getId(), job.getId(), getJobPriority(job));
        }
    }

    /**
     * Leaving is keyed by the job id alone.
     */
    private void leaveSourceCartridgeWaitQueue(RunJobObjectActionRequest request) {
        sourceCartridgeWaitQueue.leave(request.getContext().getJob().getId());
    }

    /**
     * Does nothing when no lock for the cartridge is recorded; otherwise unlocks it and keeps
     * every other lock, matched by identity.
     */
    public void releaseSourceCartridgeLock(RunJobObjectActionRequest request, TapeCartridge cartridge) {
        TapeResourceState tapeState = getTapeState(request);
        LockResult cartridgeLock = tapeState.getLockResult(cartridge);
        if (cartridgeLock == null) {
            return;
        }
        lockService.unlock(cartridgeLock);
        keepOnlyLocks(tapeState, tapeState.getLocks().getLocks().stream()
                .filter(lock -> lock != cartridgeLock)
                .collect(Collectors.toList()));
    }

    /**
     * Unlocks every recorded lock whose inventory object is not a TapeCartridge and keeps the
     * cartridge locks. Clearing the device and drive vids makes selectAndLockSourceTapeDrive
     * choose a drive again later. No drive vid means nothing is released.
     */
    protected void releaseSourceDrive(RunJobObjectActionRequest request) {
        TapeResourceState tapeState = getTapeState(request);
        if (tapeState.getDriveVid() == null) {
            return;
        }
        List<LockResult> keepLocks = new ArrayList<>();
        if (tapeState.getLocks() != null) {
            for (LockResult lock : tapeState.getLocks().getLocks()) {
                Identifiable identifiable = InventoryUtils.get(gr,
                        InventoryTypeService.toVid(lock.getType(), lock.getId()));
                if (identifiable instanceof TapeCartridge) {
                    keepLocks.add(lock);
                    continue;
                }
                lockService.unlock(lock);
            }
        }
        keepOnlyLocks(tapeState, keepLocks);
        alerter.l7info("services.tape.job.source.drive.released.tape.wait", tapeState.getDriveVid());
        tapeState.setDeviceVid(null);
        tapeState.setDriveVid(null);
    }

    /**
     * Rebuilds the container from the kept locks, using the first one's blocking info; an empty
     * list leaves the state with no container.
     */
    private static void keepOnlyLocks(TapeResourceState tapeState, List<LockResult> keepLocks) {
        tapeState.clearLocks();
        if (!keepLocks.isEmpty()) {
            tapeState.setLocks(new LockContainer(keepLocks, keepLocks.get(0).getFirstBlockingLockInfo()));
        }
    }

    /**
     * A library drive yields its library and any other drive is used as the device itself; when no
     * drive is found the result is null, which makes refreshDevice run a full discovery.
     */
    private TapeDevice getDeviceToRefresh(TapeResourceState tapeState) {
        Drive currentDrive = InventoryUtils.get(gr, tapeState.getDriveVid());
        return currentDrive instanceof TapeLibraryDrive
                ? gr.reattach(((TapeLibraryDrive) currentDrive).getLibrary())
                : (TapeDevice) currentDrive;
    }

    /**
     * True only when both cartridges are online, have devices and those devices have transporters
     * with equal ids; any missing part gives false.
     */
    public boolean isSameSourceTransporter(TapeCartridge usedCartridge, TapeCartridge nextCartridge) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() {
                TransporterHost used = getDeviceTransporter(gr.reattach(usedCartridge));
                TransporterHost next = getDeviceTransporter(gr.reattach(nextCartridge));
                return (T) Boolean.valueOf(used != null && next != null && used.getId().equals(next.getId()));
            }
        });
    }

    /**
     * Null when the cartridge is missing, offline or has no device.
     */
    private static TransporterHost getDeviceTransporter(TapeCartridge cartridge) {
        if (cartridge == null
                || cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE
                || cartridge.getDevice() == null) {
            return null;
        }
        return cartridge.getDevice().getAssignedTransporter();
    }

    private static Integer getJobPriority(Job job) {
        return job.getJobOptions() != null ? job.getJobOptions().getJobPriority() : null;
    }

    /**
     * Locks the source cartridge exclusively, waiting in two-minute rounds while it is offline or
     * busy until the tape wait timeout, measured from the step's start of waiting. On success the
     * lock and cartridge go into the job-wide state. recoverToVm picks the object's current
     * cartridge and skips the queue, the drive release and the transporter-first rule.
     */
    public RunJobObjectActionResponse lockSourceCartridge(RunJobObjectActionRequest request, boolean recoverToVm) {
        try {
            Job job = request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
            LockOwner lockOwner = LockOwner.create(job);
            // Repository jobs lock for recovering backups; all others lock for recovering VMs.
            LockingConstants.LOCK_REASON lockReason = job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;

            TapeCartridgeExecutionOrderState executionOrderState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            RecoveryBackupFromTapeJobObjectState spState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            TapeCartridge sourceCartridge = null;
            if (recoverToVm) {
                sourceCartridge = gr.reattach(spState.getCurrentCartridge());
                if (sourceCartridge == null) {
                    alerter.l7info("services.tape.job.current.cartridge.not.existing");
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.current.cartridge.reason.not.existing"));
                }
            } else {
                // Without a cartridge in the job state, the first cartridge of the first recovery
                // savepoint is used, which requires that list to be non-empty.
                sourceCartridge = gr.reattach(executionOrderState.getTapeCartridge());
                if (sourceCartridge == null) {
                    sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(spState.getSavepointsForRecovery().get(0));
                }
            }

            alerter.l7info(Options.prefixedBy(sourceCartridge), "services.tape.job.lock.cartridge.start", StringUtils.toString(sourceCartridge));
            long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();

            JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());

            LockContainer lockCartridge = null;
            JobExecutionStep.WAITING_REASON waitingReason;
            // An offline cartridge cannot be locked, so the object waits for it to be inserted and
            // an alarm is raised.
            if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex128(job, sourceBo, sourceCartridge));
            } else {
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
                LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
                // A lock already recorded in the job state means the cartridge is held and no wait
                // is needed.
                if (lockResult != null) {
                    waitingReason = null;
                } else {
                    sourceCartridge = gr.reattach(sourceCartridge);
                    if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                        waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex128(job, sourceBo, sourceCartridge));
                    } else if (!recoverToVm && hasSourceCartridgeWaiterAhead(job, sourceCartridge)) {
                        waitingReason = JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                    } else {
                        if (!recoverToVm && mustTakeTransporterFirst(request, sourceCartridge)) {
                            return takeTransporterFirst(request, sourceCartridge);
                        }
                        // Any lock not granted means another owner holds the cartridge.
                        lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
                        waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                    }
                }
            }

            TapeDevice deviceToRefresh = null;
            // The refresh device is taken from the drive recorded now, before the source drive is
            // released below; the repository path also joins the queue and gives up its drive
            // while it waits.
            if (waitingReason != null) {
                deviceToRefresh = getDeviceToRefresh(executionOrderState);
                if (!recoverToVm) {
                    joinSourceCartridgeWaitQueue(job, sourceCartridge);
                    releaseSourceDrive(request);
                }
                beforeTapeResourceWait(request);
            }
            while (waitingReason != null) {
                // The waiting mark and the email are issued only once, on the first pass, with the
                // cartridge's vid.
                if (step.getStartedWaiting() == null) {
                    String waitingVid = null;
                    if (sourceCartridge != null) {
                        waitingVid = InventoryTypeService.toVid(sourceCartridge);
                    }

                    step = jobExecutionStepService.markWaiting(step, waitingReason, waitingVid, new DateTime(), waitTimeout);
                    notifyToEmail(job, sourceObject, waitingReason);
                }

                // Example: with a timeout of 1800000 ms, a wait that started 1800000 ms ago fails
                // now; the alarm depends on the reason, insertion or busy.
                if ((new DateTime()).getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                    if (waitingReason == JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE) {
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex33(job, sourceBo,
                                "common.backup", sourceCartridge, waitTimeout));
                    } else if (waitingReason == JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY) {
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex146(job, sourceBo,
                                "common.backup", sourceCartridge, waitTimeout));
                    }
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.timeout"));
                }

                if (!waitBeforeCartridgeRetry(request)) {
                    return RunJobObjectActionResponse.stopped();
                }

                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                // The device state is refreshed before the cartridge is checked again, so an
                // insertion or release can be seen.
                refreshDevice(job, deviceToRefresh);

                sourceCartridge = gr.reattach(sourceCartridge);
                // A missing or offline cartridge loops back to the timeout check as an insertion
                // wait.
                if (sourceCartridge == null || sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                    waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                    continue;
                }

                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
                LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
                if (lockResult != null) {
                    waitingReason = null;
                    continue;
                }

                if (!recoverToVm && hasSourceCartridgeWaiterAhead(job, sourceCartridge)) {
                    waitingReason = JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                    continue;
                }

                lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
                waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                // On the repository path a lock gained while nothing is loaded and the cartridge
                // sits in a device is released again, so transporters are taken first.
                if (waitingReason == null && !recoverToVm && mustTakeTransporterFirst(request, sourceCartridge)) {
                    lockService.unlock(lockCartridge);
                    jobExecutionStepService.markNotWaiting(step);
                    return takeTransporterFirst(request, sourceCartridge);
                }
            }

            // Cleared after every successful exit from the loop, including when no wait happened.
            jobExecutionStepService.markNotWaiting(step);

            executionOrderState.setLocks(lockCartridge);
            executionOrderState.setTapeCartridge(sourceCartridge);

            // If a drive is recorded and the cartridge is neither in a library slot nor in that
            // drive, the drive choice is dropped: a standalone drive also loses its device, a
            // library drive keeps the library.
            if (executionOrderState.getDriveVid() != null) {
                TapeCartridgeContainer currentLocation = tapeService.getCartridgeCurrentLocation(sourceCartridge);
                if (!(currentLocation instanceof TapeLibrarySlot)) {
                    Drive drive = InventoryUtils.get(gr, executionOrderState.getDriveVid());
                    if (!currentLocation.equals(drive)) {
                        if (drive instanceof TapeDrive) {
                            executionOrderState.setDeviceVid(null);
                            executionOrderState.setDriveVid(null);
                        } else {
                            executionOrderState.setDriveVid(null);
                        }
                    }
                }
            }

            alerter.l7info(Options.prefixedBy(sourceCartridge), "services.tape.job.lock.cartridge.succeeded");
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The interrupt flag is set again so it is not lost when the failure is returned.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
        }
    }

    /**
     * 120 sleeps of one second give a two-minute pause. Only the object's own stop flag is checked
     * before each sleep. An interrupt propagates, and lockSourceCartridge turns it into a failed
     * response with the interrupt flag set again.
     */
    protected boolean waitBeforeCartridgeRetry(RunJobObjectActionRequest request) throws InterruptedException {
        int sleepTime = 1000;
        int countSleep = (120 * 1000) / sleepTime;
        for (int count = 1; count <= countSleep; ++count) {
            if (request.getContext().isStopped()) {
                return false;
            }
            Thread.sleep(sleepTime);
        }
        return true;
    }

    /**
     * A null device triggers synchronous discovery of all drives and then all libraries. A refresh
     * error is reported, not thrown, so the caller's wait loop continues; the reason is the
     * duplicate-operation key when the root cause is a DuplicateOperationException, else the
     * device's exclusive-lock reason, else a generic refresh failure.
     */
    protected void refreshDevice(Job job, TapeDevice device) throws TapeDriveServiceException, TapeLibraryServiceException {
        if (device == null) {
            tapeDriveService.discoverAll(DiscoverAllTapeDriveRequest.createSyncRequest(true, job));
            tapeLibraryService.discoverAll(DiscoverAllTapeLibraryRequest.createSyncRequest(job));
            return;
        }
        try {
            tapeService.getTapeDeviceJobServiceIntegration(device).refreshDeviceBeforeJobRun(job, device);
        } catch (Throwable t) {
            Throwable rootException = Utils.getRootCause(t);
            Object reason = tapeService.getLockedExclusiveReason(device);
            if (rootException instanceof DuplicateOperationException) {
                reason = Lang.toKey("services.tape.device.lock.refresh");
            }
            if (reason == null) {
                reason = Lang.toKey("services.tape.job.refresh.tape.device.reason.failed");
            }
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex2(job, device, reason));
            alerter.l7error(Options.prefixedBy(device), "services.tape.job.refresh.tape.device.failed");
            alerter.error(t);
        }
    }

    /**
     * Succeeds at once when a drive is already recorded; otherwise dispatches on whether the
     * source device is a standalone drive or a library, and fails for any other kind.
     */
    protected RunJobObjectActionResponse selectAndLockSourceTapeDrive(RunJobObjectActionRequest request) {
        try {
            JobRunContext context = request.getParentContext();
            TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);

            Drive sourceDrive = InventoryUtils.get(gr, executionOrderState.getDriveVid());
            if (sourceDrive != null) {
                return RunJobObjectActionResponse.succeeded();
            }

            TapeDevice sourceDevice = tapeService.getSourceDevice(executionOrderState.getTapeCartridge().getId());
            if (tapeService.isStandaloneDrive(sourceDevice)) {
                return selectAndLockTapeStandaloneDrive(request);
            } else if (tapeService.isLibrary(sourceDevice)) {
                return selectAndLockByLibrary(request);
            } else {
                throw new FeatureNotSupportedException("Target backup location not supported");
            }
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            // set again after the locks are released
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.select.standalone.drive.failed"));
        }
    }

    @Override
    public TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Exception {
        Job job = request.getParentContext().getJob();
        TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(request.getParentContext());

        TapeCartridge sourceCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());

        LockOwner lockOwner = LockOwner.create(job);
        LockingConstants.LOCK_REASON lockReason = job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
        TapeLibrary tapeLibrary = (TapeLibrary) tapeService.getSourceDevice(sourceCartridge.getId());
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(sourceCartridge);
        if (drive != null) {
            return tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
        }

        TapeLibraryDrive lockedDrive = findAndLockLowestEmptyTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
        if (lockedDrive != null) {
            return lockedDrive;
        }

        return findAndLockLowestOccupiedTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
    }
}
