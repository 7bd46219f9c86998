/*
 * Acquires tape resources for one job object: a standalone drive, or a library with one of its
 * drives, plus transporters and bandwidth. It then loads the target cartridge into the chosen
 * drive and releases all of these again. Every step reads and writes a TapeResourceState from
 * getTapeState. Copy-to-tape jobs get one state per source object and coordinate drive slots and
 * wake-ups through a TapeMultiDriveCoordinatorState; other jobs share the job-level
 * TapeCartridgeExecutionOrderState. Waiting loops mark the execution step as waiting, poll stop
 * flags and fail without retry once the tape wait timeout passes. Cleanup goes through
 * resetPreparedResources, which isolates each step so one failure does not skip the rest; the
 * remaining methods record cartridge read activity, alarms, emails and reason texts.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.TapeMultiDriveCoordinatorState;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex34;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.tape.TapeMultiDriveJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.DriveProbeTarget;
import com.company.product.services.tape.core.TapeDriveReleaseService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses supply findAndLockTapeLibraryDrive and may replace beforeTapeResourceWait and
 * sleepForTapeLibraryDrive. The resource steps each take a RunJobObjectActionRequest for a single
 * job object.
 */
public abstract class AbstractTapeJobService {
    /**
     * Used here only as the minutes value in the failure reason when a drive is still not ready
     * after loading; the readiness wait itself runs in the device integration.
     */
    static final int DRIVE_READY_TIMEOUT_MINUTES = 120;

    /**
     * Upper bound, in milliseconds, for one coordinator wait in the copy-to-tape drive wait loop,
     * and also how long a source stays marked retry-blocked after its transporter request came
     * back WAITING.
     */
    private static final long BC2T_TRANSPORTER_WAIT_RETRY_BLOCK_MS = 1000L;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected JobExecutionService jobExecutionService;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeLibraryService tapeLibraryService;

    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;

    @Autowired
    protected TapeDriveService tapeDriveService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected TapeBackupService tapeBackupService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected LockService lockService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    @Autowired
    protected TapeDriveReleaseService tapeDriveReleaseService;


    /**
     * Locks a standalone tape drive exclusively, retrying about every two minutes until the lock
     * is granted, the job stops, the schedule window ends or the tape wait timeout passes. On
     * success the drive becomes both device and drive in the tape state, and the granted locks are
     * stored there.
     */
    protected RunJobObjectActionResponse selectAndLockTapeStandaloneDrive(RunJobObjectActionRequest request)
            throws Throwable {
        DateTime startTime = DateTime.now();
        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();
        SourceObject sourceObject = request.getContext().getSourceObject();
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());

        TapeResourceState tapeCartridgeState = getTapeState(request);
        // Copy-to-tape jobs have already put the target drive into the state's device vid. Other
        // jobs use the drive holding the job's current cartridge, so that cartridge must already
        // be set in the job-level state.
        TapeDrive tapeDrive = (TapeDrive) (job.isBackupCopyToTape() ? InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid()) : tapeService.getSourceDevice(getJobTapeActionState(context).getTapeCartridge().getId()));

        LockOwner lockOwner = LockOwner.create(job);
        LockingConstants.LOCK_REASON lockReason = tapeService.getLockReason(job);
        alerter.l7info(
                Options.prefixedBy(tapeDrive),
                "services.tape.job.select.standalone.drive.start"
        );

        LockContainer locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);
        // wait is true whenever any lock in the container was refused; only then does the subclass
        // hook run, once, before polling starts.
        boolean wait = !locks.areAllGranted();
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        if (wait) {
            beforeTapeResourceWait(request);
        }
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (wait) {
            // The step is marked waiting only on the first pass; later passes keep that start
            // time, so the timeout counts from the first refusal, not from each retry.
            if (step.getStartedWaiting() == null) {
                step = jobExecutionStepService.markWaiting(
                        step,
                        JobExecutionStep.WAITING_REASON.DRIVE_BUSY,
                        InventoryTypeService.toVid(tapeDrive),
                        new DateTime(),
                        waitTimeout
                );
            }
            // The parent run context's stop flag and schedule window are checked on each pass; the
            // object's own stop flag is checked during the sleeps below.
            if (context.isStopped() || !context.isScheduleEndTimeInLimits()) {
                return RunJobObjectActionResponse.stopped();
            }
            // Example: with a wait timeout of 3,600,000 ms and waiting started at 10:00:00, the
            // action fails on the first pass at or after 11:00:00. Because each pass sleeps about
            // two minutes, the failure can come up to two minutes after the limit.
            if ((new DateTime().getMillis() - step.getStartedWaiting().getMillis()) >= waitTimeout) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout)
                );
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.toKey("services.tape.job.select.standalone.drive.timeout"))
                        .setCanRetry(false);
            }
            // 120000 / 1000 gives 120 one-second sleeps, so the lock is retried about every two
            // minutes while a stop of the object is still noticed within a second.
            int sleepTime = 1000;
            int countSleep = 120000 / sleepTime;
            for (int count = 1; count <= countSleep; count++) {
                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                Thread.sleep(sleepTime);
            }
            // Each attempt replaces the earlier container; the loop ends as soon as every lock in
            // the new one is granted.
            locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);
            wait = !locks.areAllGranted();
        }

        // Both vids name the same drive because a standalone drive is its own device;
        // getSelectedTapeDevice and handOffBusyDrive read them back later.
        tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(tapeDrive));
        tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(tapeDrive));
        tapeCartridgeState.setLocks(locks);
        // Also reached when the lock was granted at once and no waiting mark was set.
        jobExecutionStepService.markNotWaiting(step);

        alerter.l7info(
                Options.prefixedBy(tapeDrive),
                "services.tape.job.select.standalone.drive.succeeded",
                RenderingUtils.prettySeconds(startTime, DateTime.now())
        );
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Takes a shared lock on the job's library, then selects and locks a drive in it. If a tape
     * job's shared lock is refused because a library refresh holds it, drive selection runs in
     * refresh-wait mode and keeps retrying the library lock; otherwise the lock must already be
     * granted. The library becomes the state's device vid only when drive selection succeeds.
     */
    protected RunJobObjectActionResponse selectAndLockByLibrary(RunJobObjectActionRequest request) throws Throwable {
        Job job = request.getContext().getJob();
        TapeResourceState tapeJobState = getTapeState(request);

        TapeLibrary library = (TapeLibrary) getSelectedTapeDevice(job, tapeJobState);

        // Recovery to VMs is recorded with its own lock reason; every other job on this path is
        // recorded as a backup copy run.
        LockContainer locks = tapeLibraryOperationService.lockShared(
                library,
                LockOwner.create(job),
                job.isRecoveryTapeBackupToVm() ?
                        LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE :
                        LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN
        );
        // The container is stored even when it was refused, so later cleanup sees the same
        // container.
        tapeJobState.setLocks(locks);

        boolean tapeJob = job.isBackupCopyToTape() || job.isRecoveryTapeBackup();
        // Only a refresh is waited out; a library lock refused for any other reason goes to
        // assertLocked below.
        boolean waitForRefresh = tapeJob && isLibraryRefreshBlocking(locks);

        if (tapeJob && !waitForRefresh) {
            LockUtils.assertLocked(locks);
        }

        RunJobObjectActionResponse response = waitForRefresh ?
                selectAndLockTapeLibraryDrive(request, true) :
                selectAndLockTapeLibraryDrive(request);

        if (response.isOk()) {
            tapeJobState.setDeviceVid(InventoryTypeService.toVid(library));
        }
        return response;
    }

    /**
     * Selects a drive without refresh-wait mode; the library lock is expected to be held already.
     */
    protected RunJobObjectActionResponse selectAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable {
        return selectAndLockTapeLibraryDrive(request, false);
    }

    /**
     * Finds and locks a drive through findAndLockTapeLibraryDrive, waiting while none can be
     * taken. In refresh-wait mode no drive is searched until the shared library lock is no longer
     * blocked by a refresh, and that lock then replaces the state's locks. Stop, schedule window
     * and timeout are checked at the top of each pass; the continue statements below jump back
     * there so these conditions yield the stopped or failed response.
     */
    private RunJobObjectActionResponse selectAndLockTapeLibraryDrive(
            RunJobObjectActionRequest request,
            boolean waitForLibraryRefresh
    ) throws Throwable {
        // refreshWait keeps the mode the call started in, while waitForLibraryRefresh is cleared
        // once the refresh no longer blocks. In refresh-wait mode the loop therefore ends only
        // through the break after the stop and timeout checks.
        boolean refreshWait = waitForLibraryRefresh;

        DateTime startTime = DateTime.now();
        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();
        SourceObject sourceObject = request.getContext().getSourceObject();
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());

        TapeResourceState tapeJobState = getTapeState(request);
        TapeLibrary library = (TapeLibrary) getSelectedTapeDevice(job, tapeJobState);
        alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.job.select.library.drive.start"
        );
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();

        // no drive is selected while a library refresh blocks the library lock
        TapeLibraryDrive drive = waitForLibraryRefresh ? null : findAndLockTapeLibraryDrive(request);
        if (drive == null) {
            beforeTapeResourceWait(request);
        }

        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (drive == null || refreshWait) {
            if (step.getStartedWaiting() == null) {
                // No resource vid is given, unlike the standalone path, because no particular
                // drive is awaited.
                step = jobExecutionStepService.markWaiting(
                        step,
                        JobExecutionStep.WAITING_REASON.DRIVE_BUSY,
                        null,
                        new DateTime(),
                        waitTimeout
                );
            }

            // The object context's own stop flag is checked here in every mode. Non-copy jobs
            // also check it inside the sleep loop below.
            if (context.isStopped() || !context.isScheduleEndTimeInLimits() || request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            // Same timeout rule as the standalone path: counted from the first waiting mark, and
            // failing without retry.
            if ((new DateTime().getMillis() - step.getStartedWaiting().getMillis()) >= waitTimeout) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout)
                );
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.toKey("services.tape.job.select.standalone.drive.timeout"))
                        .setCanRetry(false);
            }

            if (drive != null) {
                break;
            }
            // Jobs other than copy-to-tape poll once a second for up to two minutes (120000 / 1000
            // = 120 sleeps) between drive searches.
            if (!job.isBackupCopyToTape()) {
                int waitTime = 1000;
                int countWait = 120000 / waitTime;
                for (int count = 1; count <= countWait; count++) {
                    if (request.getContext().isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }
                    // In refresh-wait mode the sleep ends early once the job stops, leaves its
                    // schedule window or times out, so the loop head can answer without sleeping
                    // out the rest of the two minutes.
                    if (refreshWait && (context.isStopped() || !context.isScheduleEndTimeInLimits()
                            || DateTime.now().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout)) {
                        break;
                    }
                    sleepForTapeLibraryDrive(waitTime);
                }
            } else {
                // Copy-to-tape objects wait in short chunks. Example: with a 60,000 ms timeout and
                // 59,500 ms elapsed, remaining is 500 and the chunk is 500 ms. With 10,000 ms
                // elapsed, the chunk is capped at 1000 ms. Past the timeout, remaining is clamped
                // to 1 ms and the loop head then fails the action.
                long elapsed = new DateTime().getMillis() - step.getStartedWaiting().getMillis();
                long remaining = Math.max(1, waitTimeout - elapsed);
                long waitChunk = Math.min(BC2T_TRANSPORTER_WAIT_RETRY_BLOCK_MS, remaining);
                TapeMultiDriveCoordinatorState coordinatorState = getTapeMultiDriveCoordinatorState(context);
                if (coordinatorState != null) {
                    alerter.l7info(
                            Options.prefixedBy(job, library),
                            "services.tape.job.select.library.drive.bc2t.wait.signal",
                            sourceObject.getSourceVid(),
                            waitChunk
                    );
                    // Waits on the coordinator for up to the chunk; resetPreparedResources and
                    // markSourceRetryWaitingForTransporter call signalAll on the same coordinator.
                    coordinatorState.awaitSignal(waitChunk);
                } else {
                    alerter.l7info(
                            Options.prefixedBy(job, library),
                            "services.tape.job.select.library.drive.bc2t.wait.signal.coordinator.missing",
                            sourceObject.getSourceVid(),
                            waitChunk
                    );
                    // Without a coordinator nothing can signal, so the object sleeps the chunk and
                    // searches again.
                    sleepForTapeLibraryDrive(waitChunk);
                }
            }
            // Jumping back to the loop head instead of searching again lets the top checks return
            // stopped or failed for an interrupted refresh-mode wait.
            if (refreshWait && (context.isStopped() || request.getContext().isStopped() || !context.isScheduleEndTimeInLimits()
                    || DateTime.now().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout)) {
                continue;
            }
            if (waitForLibraryRefresh) {
                // The library lock is requested again with the same reason as in
                // selectAndLockByLibrary; while a refresh still blocks it, the new container is
                // not stored.
                LockContainer libraryLocks = tapeLibraryOperationService.lockShared(
                        library,
                        LockOwner.create(job),
                        job.isRecoveryTapeBackupToVm() ?
                                LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE :
                                LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN
                );
                waitForLibraryRefresh = isLibraryRefreshBlocking(libraryLocks);
                // Once the refresh is over, the lock must be granted and replaces the state's
                // locks; from then on each pass searches for a drive.
                if (!waitForLibraryRefresh) {
                    LockUtils.assertLocked(libraryLocks);
                    tapeJobState.setLocks(libraryLocks);
                }
                // Checked again after the lock call, so a stop or timeout reached meanwhile is
                // answered by the loop head instead of by a drive search.
                if (context.isStopped() || request.getContext().isStopped() || !context.isScheduleEndTimeInLimits()
                        || DateTime.now().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                    continue;
                }
            }

            // The search is skipped while the refresh still blocks, and the resulting null drive
            // keeps the loop running.
            drive = waitForLibraryRefresh ? null : findAndLockTapeLibraryDrive(request);
        }

        // Every exit that reaches here holds a locked drive, so the step stops waiting.
        jobExecutionStepService.markNotWaiting(step);
        alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.job.select.library.drive.succeeded",
                drive,
                RenderingUtils.prettySeconds(startTime, DateTime.now())
        );
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * True only when the container exists, at least one lock was refused, and the first blocker
     * holds its lock for a tape device refresh. A null container counts as not blocking.
     */
    private boolean isLibraryRefreshBlocking(LockContainer locks) {
        return locks != null
                && !locks.areAllGranted()
                && locks.getFirstBlockingLockInfo() != null
                && locks.getFirstBlockingLockInfo().getLockReason() == LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE;
    }

    /**
     * Kept as a protected method so subclasses can replace how the drive wait sleeps.
     */
    protected void sleepForTapeLibraryDrive(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Returns null when no drive can be locked now; the callers then wait and call it again. The
     * helpers below record a chosen drive in the tape state.
     */
    protected abstract TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable;

    /**
     * Runs once before a drive wait loop starts, only after the first lock attempt or search has
     * failed; it does nothing here.
     */
    protected void beforeTapeResourceWait(RunJobObjectActionRequest request) {
    }

    /**
     * Tries the library's empty drives in ascending index order and returns the first one locked
     * exclusively, or null. Example: empty drives with indexes 3, 1 and 2 are tried as 1, 2, 3; if
     * drive 1 is locked by another owner, drive 2 is returned.
     */
    protected TapeLibraryDrive findAndLockLowestEmptyTapeLibraryDrive(
            final TapeResourceState tapeCartridgeState, final TapeLibrary tapeLibrary,
            final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason
    ) throws TapeLibraryServiceException {
        TapeLibraryDrive lockedDrive = null;
        List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(tapeLibrary).stream()
                .sorted(Comparator.comparing(TapeLibraryDrive::getIndex))
                .collect(Collectors.toList());
        for (TapeLibraryDrive drive : drives) {
            // A drive listed as empty but still reporting an inserted cartridge is skipped, not
            // locked.
            if (drive.getInsertedCartridge() != null) {
                continue;
            }
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null) {
                break;
            }
        }
        return lockedDrive;
    }

    /**
     * Same ascending-index search over drives that hold a cartridge, without checking which
     * cartridge is inserted.
     */
    protected TapeLibraryDrive findAndLockLowestOccupiedTapeLibraryDrive(
            final TapeResourceState tapeCartridgeState, final TapeLibrary tapeLibrary,
            final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason
    ) throws TapeLibraryServiceException {
        TapeLibraryDrive lockedDrive = null;
        List<TapeLibraryDrive> drives = tapeLibraryService.getOccupiedDrives(tapeLibrary).stream()
                .sorted(Comparator.comparing(TapeLibraryDrive::getIndex))
                .collect(Collectors.toList());
        for (TapeLibraryDrive drive : drives) {
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null) {
                break;
            }
        }
        return lockedDrive;
    }

    /**
     * Requests an exclusive lock container on one library drive. Only when every lock is granted
     * does it record the drive vid and replace the state's locks with this container; otherwise
     * the state stays as it was and null is returned.
     */
    protected TapeLibraryDrive tryToLockAndSelectTapeLibraryDrive(
            final TapeResourceState tapeCartridgeState, final TapeLibraryDrive drive,
            final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason
    ) throws TapeLibraryServiceException {
        LockContainer lockLibraryDrive = tapeLibraryOperationService.lockExclusiveContainer(
                drive, lockOwner, lockReason
        );
        if (lockLibraryDrive.areAllGranted()) {
            tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(drive));
            tapeCartridgeState.setLocks(lockLibraryDrive);
            return drive;
        }
        return null;
    }

    /**
     * Job-level state read from the parent run context.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context) {
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * May be null; each caller checks for that and then skips the coordination step.
     */
    protected TapeMultiDriveCoordinatorState getTapeMultiDriveCoordinatorState(JobRunContext context) {
        return context.getActionState(TapeMultiDriveCoordinatorState.class);
    }

    /**
     * Jobs other than copy-to-tape keep their tape resources in the job-level state of the parent
     * context. Copy-to-tape jobs keep one TapeMultiDriveJobObjectState per object context, created
     * on first access. When a coordinator exists, the new state is tagged with the object's source
     * vid and registered with it, so slots and signals are tracked per source.
     */
    public TapeResourceState getTapeState(JobObjectRunContext context) {
        if (!context.getJob().isBackupCopyToTape()) {
            return getJobTapeActionState(context.getParentContext());
        }

        return context.getOrCreateActionState(TapeMultiDriveJobObjectState.class, () -> {
            TapeMultiDriveJobObjectState state = new TapeMultiDriveJobObjectState();
            TapeMultiDriveCoordinatorState coordinatorState =
                    getTapeMultiDriveCoordinatorState(context.getParentContext());
            if (coordinatorState != null) {
                state.setSourceVid(context.getSrcInfo().getVid());
                coordinatorState.registerState(state);
            }
            return state;
        });
    }

    protected TapeResourceState getTapeState(RunJobObjectActionRequest request) {
        return getTapeState(request.getContext());
    }

    protected TargetTapeBackupStorage getTargetTapeBackupStorage(RunJobObjectActionRequest request) {
        SourceObject sourceObject = request.getContext().getSourceObject();
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    protected TargetTapeBackupStorage getTargetTapeBackupStorage(final SourceObject sourceObject) {
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    /**
     * A null vid gives null without a lookup.
     */
    protected BackupObject getTargetBackupObject(String targetBoVid) {
        return targetBoVid == null ? null : InventoryUtils.get(gr, targetBoVid);
    }

    /**
     * Null when no cartridge has been chosen in the tape state yet.
     */
    protected TapeCartridge getCurrentTargetTapeCartridgeInJobContext(RunJobObjectActionRequest request) {
        TapeCartridge tapeCartridge = getTapeState(request).getTapeCartridge();
        return tapeCartridge == null ? null : gr.reattach(tapeCartridge);
    }

    /**
     * No target backup object means no cartridge; otherwise the last cartridge recorded for that
     * backup object.
     */
    protected TapeCartridge getTargetTapeCartridge(final BackupObject targetBo) {
        return targetBo == null ? null : tapeCartridgeService.getLastCartridgeByBo(targetBo);
    }

    /**
     * Releases everything, with no hand-off of a busy drive.
     */
    public void  resetPreparedResources(RunJobObjectActionRequest request) {
        resetPreparedResources(request, false);
    }

    /**
     * Drops the object's prepared tape resources. Device and drive vids are first copied to the
     * pending final eject fields so they outlive the clearing below. When driveMayBeBusy is set
     * and the hand-off succeeds, the drive's locks go to the release service; otherwise the whole
     * container is unlocked. Each cleanup call runs through runSafely, and the finally block frees
     * the copy-to-tape drive slot and wakes other objects on the coordinator.
     */
    public void resetPreparedResources(RunJobObjectActionRequest request, boolean driveMayBeBusy) {
       TapeResourceState tapeJobState = getTapeState(request);
        if (tapeJobState.getDeviceVid() != null) {
            tapeJobState.setPendingFinalEjectDeviceVid(tapeJobState.getDeviceVid());
        }
        if (tapeJobState.getDriveVid() != null) {
            tapeJobState.setPendingFinalEjectDriveVid(tapeJobState.getDriveVid());
        }
        // When the drive may still be busy, its locks are handed over to the release service
        // instead of being unlocked here.
        boolean handedOff = driveMayBeBusy && handOffBusyDrive(tapeJobState);
        // The hand-off above must run before these fields are cleared, because it reads drive,
        // device and cartridge from them.
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);
        try {
            if (!handedOff) {
                runSafely(() -> lockService.unlock(tapeJobState.getLocks()), "lockService.unlock");
            }
            // Cleared even after a hand-off, so the state no longer holds locks that were passed
            // to the release service.
            runSafely(tapeJobState::clearLocks, "tapeJobState.clearLocks");
            runSafely(() -> removeTransporterLoad(request), "removeTransporterLoad");
            runSafely(() -> removeAllocatedBandwidth(request), "removeAllocatedBandwidth");
            runSafely(() -> tapeJobState.setBandwidthAllocationRequestUuid(null), "setBandwidthAllocationRequestUuid(null)");
        } finally {
            // In a finally block, so the slot is released and waiters are woken even if a step
            // above threw past runSafely.
            runSafely(() -> releaseReservedTapeDriveSlot(request), "releaseReservedTapeDriveSlot");
            if (request.getParentContext().getJob().isBackupCopyToTape()) {
                TapeMultiDriveCoordinatorState coordinatorState =
                        getTapeMultiDriveCoordinatorState(request.getParentContext());
                if (coordinatorState != null) {
                    // Wakes objects waiting in selectAndLockTapeLibraryDrive so they can retry now
                    // that this object's drive and slot are free.
                    runSafely(coordinatorState::signalAll, "coordinatorState.signalAll");
                }
            }
        }
        alerter.l7info(
                "services.tape.job.reset.selected.resources"
        );
    }



    /**
     * Logs any Throwable from the step, errors included, instead of rethrowing, so the following
     * cleanup steps still run.
     */
    protected void runSafely(Runnable step, String description) {
        try {
            step.run();
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7info(
                    "services.tape.job.cleanup.step.failed",
                    description
            );
        }
    }

    /**
     * Hands a possibly busy drive to the release service instead of unlocking it. Locks on the
     * drive, its device, the cartridge and the device's transporter are kept for the hold. All
     * other locks are unlocked, but only after holdUntilIdle accepted the hold. Returns false,
     * leaving every lock to the caller, when vids or inventory objects are missing, no probe
     * target or drive lock exists, the hold is refused, or anything throws.
     */
    private boolean handOffBusyDrive(TapeResourceState tapeJobState) {
        LockContainer container = tapeJobState.getLocks();
        String driveVid = tapeJobState.getDriveVid();
        if (container == null || container.getLocks() == null || driveVid == null) {
            return false;
        }
        // Declared outside the try so the unlocks run only after the hold was accepted; an early
        // false return leaves these locks to the caller.
        List<LockResult> releaseLocks = new ArrayList<>();
        try {
            Drive drive = InventoryUtils.get(gr, driveVid);
            TapeDevice device = InventoryUtils.get(gr, tapeJobState.getDeviceVid());
            if (drive == null || device == null) {
                return false;
            }
            TapeCartridge cartridge = gr.reattach(tapeJobState.getTapeCartridge());
            TransporterHost transporter = device.getAssignedTransporter();
            DriveProbeTarget target = tapeService.getTapeDeviceJobServiceIntegration(device)
                    .createProbeTarget(device, drive);
            if (target == null) {
                return false;
            }
            List<LockResult> keepLocks = new ArrayList<>();
            LockResult driveLock = null;
            for (LockResult lock : new ArrayList<>(container.getLocks())) {
                if (isLockOf(lock, drive)) {
                    // Only the first drive lock becomes the hold's main lock; any further drive
                    // locks are kept alongside it.
                    driveLock = driveLock == null ? lock : driveLock;
                    keepLocks.add(lock);
                } else if (isLockOf(lock, cartridge) || isLockOf(lock, device) || isLockOf(lock, transporter)) {
                    keepLocks.add(lock);
                } else {
                    releaseLocks.add(lock);
                }
            }
            if (driveLock == null) {
                return false;
            }
            // The hold is keyed by the system account and the drive vid, and its maximum duration
            // comes from maxHoldMillis applied to the tape wait timeout.
            AccountInfo account = BasicAccountInfo.createSystem();
            TapeDriveReleaseService.DriveHold hold = new TapeDriveReleaseService.DriveHold(
                    TapeDriveReleaseService.keyOf(account, driveVid),
                    StringUtils.toString(drive),
                    account,
                    target,
                    driveLock,
                    keepLocks,
                    TapeDriveReleaseService.maxHoldMillis(tapeService.getWaitTimeOutInMilliseconds())
            );
            if (!tapeDriveReleaseService.holdUntilIdle(hold)) {
                return false;
            }
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
        // An unlock failure is logged for that lock and does not undo the hand-off; the method
        // still returns true.
        for (LockResult lock : releaseLocks) {
            try {
                lockService.unlock(lock);
            } catch (Throwable t) {
                alerter.error(t);
                alerter.l7info(
                        "services.tape.job.drive.release.unlock.failed",
                        lock.getUuid(),
                        lock.getType(),
                        lock.getId()
                );
            }
        }
        return true;
    }

    /**
     * Matches a lock to an entity by comparing the lock type's value with the entity's inventory
     * type value and the lock id with the entity id. A null lock, entity, lock type or type info
     * gives false, so a null cartridge or transporter from handOffBusyDrive matches nothing.
     */
    static boolean isLockOf(LockResult lock, Identifiable entity) {
        if (lock == null || entity == null || lock.getType() == null) {
            return false;
        }
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(entity);
        return typeInfo != null
                && typeInfo.getType() != null
                && Objects.equals(lock.getType().getValue(), typeInfo.getType().getValue())
                && Objects.equals(lock.getId(), entity.getId());
    }

    /**
     * Used when the cartridge is full. It clears cartridge, device and drive from the tape state
     * and unlocks every lock except those on tape cartridges, so cartridge locks stay held. It
     * then removes the transporter load and, if one was recorded, the bandwidth allocation.
     */
    public void resetPreparedResourcesOnCartridgeFull(RunJobObjectActionRequest request) {
        TapeResourceState tapeJobState = getTapeState(request);
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);
        List<LockResult> locks = tapeJobState.getLocks().getLocks();
        List<LockResult> keepLocks = new ArrayList<>();
        for (LockResult lock : locks) {
            // Each lock is resolved back to its inventory object through its type and id to decide
            // whether it belongs to a cartridge.
            Identifiable identifiable = InventoryUtils.get(
                    gr,
                    InventoryTypeService.toVid(lock.getType(), lock.getId())
            );
            if (identifiable instanceof TapeCartridge) {
                keepLocks.add(lock);
            } else {
                lockService.unlock(lock);
            }
        }
        tapeJobState.clearLocks();
        if (!keepLocks.isEmpty()) {
            // The kept locks get a new container whose blocking info is taken from the first kept
            // lock.
            tapeJobState.setLocks(new LockContainer(keepLocks, keepLocks.get(0).getFirstBlockingLockInfo()));
        }
        removeTransporterLoad(request);
        if (tapeJobState.getBandwidthAllocationRequestUuid() != null) {
            jobRunAllocateBandwidthService.runCleanupAfterMainRun(
                    request,
                    tapeJobState.getBandwidthAllocationRequestUuid()
            );
            tapeJobState.setBandwidthAllocationRequestUuid(null);
        }
    }

    /**
     * Releases the transporter side of the object. It removes the load and cancels any
     * still-waiting load request by request id, then unlocks transporter lock containers stored in
     * the object context. The job run is unregistered except for copy-to-tape jobs. Finally the
     * state is marked as no longer holding all resources.
     */
    public void removeTransporterLoad(RunJobObjectActionRequest request) {
        Job job = gr.reattach(request.getContext().getJob());
        TapeResourceState tapeJobState = getTapeState(request);

        if (tapeJobState.getLoadResult() != null) {
            LoadResult loadResult = tapeJobState.getLoadResult();
            if(loadResult != null) {
                transporterService.removeTransporterLoad(
                        new RemoveTransporterLoadRequest(loadResult.getRequestId())
                );
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
        }
        // Cleared even when no load existed, so a repeated call does not remove the same load
        // again.
        tapeJobState.setLoadResult(null);

        SelectAndLockTransportersResponse lockTransportersResponse = request.getContext()
                .getActionState(SelectAndLockTransportersResponse.class);

        if (lockTransportersResponse != null && lockTransportersResponse.getLockContainers() != null) {
            lockTransportersResponse.getLockContainers().forEach(transporterService::unlock);
        }


        // Copy-to-tape jobs leave the job run registered; other jobs unregister it on every call.
        if (!job.isBackupCopyToTape()) {
            transporterService.unregisterJobRun(job);
        }

        getTapeState(request).setHasAllResourcesForJob(false);
        alerter.l7info(
                "services.tape.job.removed.transporter.loads"
        );
    }

    /**
     * Returns the drive slot this object took from the copy-to-tape coordinator; other jobs, or a
     * run without a coordinator, have nothing to release.
     */
    protected void releaseReservedTapeDriveSlot(RunJobObjectActionRequest request) {
        Job job = request.getParentContext().getJob();
        if (!job.isBackupCopyToTape()) {
            return;
        }
        TapeMultiDriveCoordinatorState coordinatorState =
                getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState != null) {
            coordinatorState.releaseDriveSlot(getTapeState(request));
            // The literal text null is logged when the object has no source info.
            String sourceVid = request.getContext().getSrcInfo() == null ?
                    "null" : request.getContext().getSrcInfo().getVid();
            alerter.l7info(
                    Options.prefixedBy(job),
                    "services.tape.job.bc2t.drive.slot.released",
                    sourceVid
            );
        }
    }

    /**
     * Loads the chosen cartridge into the chosen drive and waits until the drive is ready. For
     * recovery jobs on a library drive whose cartridge has a library slot, it first takes a shared
     * device lock and builds an eject target of device, drive, cartridge and original slot, which
     * is stored after the load. Any failure releases the prepared resources and returns a
     * user-facing reason naming the drive.
     */
    protected RunJobObjectActionResponse moveTapeCartridge(RunJobObjectActionRequest request) {
        TapeResourceState tapeCartridgeState = getTapeState(request);
        Drive currentDrive = null;
        TapeCartridgeExecutionOrderState.RecoveryEjectTarget recoveryTarget = null;
        try {
            Job job = request.getParentContext().getJob();
            TapeCartridge currentCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            TapeDevice currentDevice = tapeService.getTapeDeviceByAssignedCartridge(currentCartridge);
            currentDrive = InventoryUtils.get(gr, tapeCartridgeState.getDriveVid());

            // A no-op by default; only the recovery branch below replaces it.
            java.lang.Runnable afterLoad = () -> {
            };

            if ((job.isRecoveryTapeBackupToVm() || job.isRecoveryTapeBackupToRepository())
                    && currentDevice instanceof TapeLibrary
                    && currentDrive instanceof TapeLibraryDrive
                    && currentCartridge.getLibrarySlot() != null
            ) {
                String deviceVid = InventoryTypeService.toVid(currentDevice);
                TapeCartridgeExecutionOrderState recoveryState = (TapeCartridgeExecutionOrderState) tapeCartridgeState;
                // The shared lock must be granted; when retainRecoveryDeviceLock declines it, the
                // new lock is released at once.
                LockResult recoveryDeviceLock = LockUtils.assertLocked(
                        lockService.lock(
                                LockRequest.shared(
                                        currentDevice,
                                        LockOwner.create(job),
                                        false,
                                        0,
                                        0,
                                        tapeService.getLockReason(job)
                                )
                        )
                );
                if (!recoveryState.retainRecoveryDeviceLock(deviceVid, recoveryDeviceLock)) {
                    lockService.unlock(recoveryDeviceLock);
                }

                String driveVid = InventoryTypeService.toVid(currentDrive);
                Long cartridgeId = currentCartridge.getId();
                String originalSlotVid = InventoryTypeService.toVid(currentCartridge.getLibrarySlot());

                // Remember the exact recovered cartridge location before waiting for drive readiness.
                recoveryTarget = new TapeCartridgeExecutionOrderState.RecoveryEjectTarget(
                        deviceVid, driveVid, cartridgeId, originalSlotVid);

                // Persist the eject target after the load, before waiting for readiness.
                afterLoad = () -> recoveryState.rememberRecoveryEjectTarget(
                        deviceVid, driveVid, cartridgeId, originalSlotVid);
            }

            // The object context's stop flag serves as the stop listener, so a stop during loading
            // or the readiness wait yields STOPPED.
            DriveAfterLoad driveAfterLoad = loadCartridgeAndWaitForDrive(
                    tapeService.getTapeDeviceJobServiceIntegration(currentDevice),
                    job,
                    currentCartridge,
                    currentDrive,
                    LockOwner.create(request.getContext().getJob()),
                    tapeService.getLockReason(job),
                    () -> request.getContext().isStopped(),
                    afterLoad
            );
            return responseAfterLoad(request, driveAfterLoad);
        } catch (Throwable t) {
            alerter.error(t);
            // If the recovered cartridge is already in the drive, still remember its eject target.
            rememberConfirmedRecoveryLoadAfterFailure(tapeCartridgeState, currentDrive, recoveryTarget);
            // Releases locks, transporter load and bandwidth without a busy-drive hand-off.
            resetPreparedResources(request);

            String driveIndicator = describeDriveForUser(currentDrive);
            return RunJobObjectActionResponse.failed(
                    describeMoveFailureForUser(driveIndicator, t)
            ).setReasonPreformatted(true);
        }
    }

    /**
     * Stores the recovery eject target after a failed move only when the drive reports the same
     * cartridge and that cartridge's previous container is the original slot, meaning the load
     * itself took place. Lookup failures are logged and ignored, so the move failure is still what
     * gets returned.
     */
    private void rememberConfirmedRecoveryLoadAfterFailure(
            TapeResourceState state,
            Drive drive,
            TapeCartridgeExecutionOrderState.RecoveryEjectTarget target
    ) {
        if (target == null || !(drive instanceof TapeLibraryDrive)) {
            return;
        }
        try {
            TapeCartridge inserted = tapeCartridgeService.getInsertedCartridgeInDrive((TapeLibraryDrive) drive);
            if (inserted != null
                    && Objects.equals(inserted.getId(), target.cartridgeId())
                    && Objects.equals(inserted.getPreviousContainerVid(), target.originalSlotVid())) {
                TapeCartridgeExecutionOrderState recoveryState = (TapeCartridgeExecutionOrderState) state;
                recoveryState.rememberRecoveryEjectTarget(
                        target.deviceVid(),
                        target.driveVid(),
                        target.cartridgeId(),
                        target.originalSlotVid()
                );
            }
        } catch (Throwable confirmationFailure) {
            alerter.error(confirmationFailure);
        }
    }

    /**
     * Maps the load outcome to a response. STOPPED gives stopped; STILL_CALIBRATING releases the
     * resources and fails with a reason naming the 120 minute limit; CONTINUE succeeds.
     */
    RunJobObjectActionResponse responseAfterLoad(
            RunJobObjectActionRequest request, DriveAfterLoad driveAfterLoad) {
        if (driveAfterLoad == DriveAfterLoad.STOPPED) {
            return RunJobObjectActionResponse.stopped();
        }
        if (driveAfterLoad == DriveAfterLoad.STILL_CALIBRATING) {
            resetPreparedResources(request);
            return RunJobObjectActionResponse.failed(
                    Lang.get(
                            "services.tape.job.drive.calibrating.timeout.reason",
                            DRIVE_READY_TIMEOUT_MINUTES
                    )
            ).setReasonPreformatted(true);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * CONTINUE covers both a ready drive and a loadCartridge call that returned false.
     */
    enum DriveAfterLoad {
        CONTINUE,
        STOPPED,
        STILL_CALIBRATING
    }


    /**
     * Package-level entry with an after-load action that does nothing.
     */
    static DriveAfterLoad loadCartridgeAndWaitForDrive(
            final TapeDeviceJobServiceIntegration integration,
            final Job job,
            final TapeCartridge cartridge,
            final Drive drive,
            final LockOwner lockOwner,
            final LockingConstants.LOCK_REASON lockReason,
            final StopListener stopListener
    ) throws Throwable {
        return loadCartridgeAndWaitForDrive(
                integration, job, cartridge, drive, lockOwner, lockReason, stopListener, () -> {
                });
    }

    /**
     * afterLoad runs right after a successful load and before any stop check, so the eject target
     * is stored even if the job stops during the readiness wait. Stop and thread interruption are
     * checked before and after the wait, and a stop wins over the readiness result. When
     * loadCartridge returns false, neither afterLoad nor the wait runs.
     */
    private static DriveAfterLoad loadCartridgeAndWaitForDrive(
            final TapeDeviceJobServiceIntegration integration,
            final Job job,
            final TapeCartridge cartridge,
            final Drive drive,
            final LockOwner lockOwner,
            final LockingConstants.LOCK_REASON lockReason,
            final StopListener stopListener,
            final java.lang.Runnable afterLoad
    ) throws Throwable {
        if (!integration.loadCartridge(job, cartridge, drive, lockOwner, lockReason)) {
            return DriveAfterLoad.CONTINUE;
        }
        afterLoad.run();
        if (stopListener.isStopped() || Thread.currentThread().isInterrupted()) {
            return DriveAfterLoad.STOPPED;
        }
        boolean ready = integration.waitForDriveReady(job, cartridge, stopListener);
        if (stopListener.isStopped() || Thread.currentThread().isInterrupted()) {
            return DriveAfterLoad.STOPPED;
        }
        return ready ? DriveAfterLoad.CONTINUE : DriveAfterLoad.STILL_CALIBRATING;
    }


    /**
     * Walks the cause chain and uses the first TapeLibraryMoveCartridgeException with a non-blank
     * message, trimmed, in the alert-style reason; otherwise a generic reason naming the drive.
     * Example: a RuntimeException caused by such an exception with message "  slot empty " gives
     * the alert reason with "slot empty".
     */
    static String describeMoveFailureForUser(String driveIndicator, Throwable t) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (current instanceof TapeLibraryMoveCartridgeException
                    && !StringUtils.isEmptyWithTrim(current.getMessage())) {
                return Lang.get(
                        "services.tape.job.move.tape.cartridge.failed.with.alert.reason",
                        driveIndicator,
                        current.getMessage().trim()
                );
            }
            // Stops at an exception that is its own cause, so the walk cannot loop forever.
            if (current.getCause() == current) {
                break;
            }
        }
        return Lang.get(
                "services.tape.job.move.tape.cartridge.failed.reason",
                driveIndicator
        );
    }

    /**
     * Library drives are shown by index, other drives by their string form; a missing drive or
     * index gives an empty string.
     */
    private String describeDriveForUser(Drive drive) {
        if (drive instanceof TapeLibraryDrive) {
            Integer index = ((TapeLibraryDrive) drive).getIndex();
            return index == null ? "" : String.valueOf(index);
        }
        return drive == null ? "" : String.valueOf(drive);
    }

    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        return selectAndLockTransporters(request, false);
    }

    /**
     * Registers the job run for this single source object, works out the source and target
     * transporters, and asks for one generic-task load on each. waitIfCartridgeNotInDevice decides
     * whether a missing source transporter means waiting, with only the load removed, or a
     * non-retryable failure with all resources reset. Any exception resets all resources and fails
     * without retry.
     */
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request, boolean waitIfCartridgeNotInDevice) {

        try {
            DateTime startTime = DateTime.now();
            Job job = request.getParentContext().getJob();
            SourceObject sourceObject = request.getContext().getSourceObject();
            TapeResourceState tapeJobState = getTapeState(request);
            TapeDevice device = getSelectedTapeDevice(job, tapeJobState);

            alerter.l7info(
                    Options.prefixedBy(device),
                    "services.tape.job.select.transporters.start"
            );

            List<RequestDescription> requestDescriptions = new ArrayList<>();
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(InventoryTypeService.toVid(sourceObject)));
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);
            // Only one request description is sent, so the first load result belongs to this
            // object; it is kept in the state so removeTransporterLoad can cancel it.
            LoadResult loadResult = response.getList().get(0);
            tapeJobState.setLoadResult(loadResult);

            Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
            // The array lets the read closure hand back both transporter ids; slot 0 stays null
            // when no source transporter is found.
            Long[] usedTransporters = new Long[2];

            gr.read(() -> {

                TransporterHost sourceTransporter = getSourceTransporter(request);
                if (sourceTransporter == null) {
                    return;
                }
                TransporterHost targetTransporter = getTargetTransporter(request);

                // Each side asks for one generic task. When source and target are the same
                // transporter, the second put replaces the first, leaving one entry with one task.
                int diskCount = 1;

                loadMap.put(sourceTransporter.getId(),
                        new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                loadMap.put(targetTransporter.getId(),
                        new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));

                usedTransporters[0] = sourceTransporter.getId();
                usedTransporters[1] = targetTransporter.getId();

            });
            // A null source transporter is reported as the cartridge not being in a device,
            // because without a source repository the source is the cartridge's device.
            if (usedTransporters[0] == null) {
                String reason = Lang.get("services.tape.job.select.transporters.cartridge.not.in.device");
                alerter.l7info(
                        Options.prefixedBy(device),
                        "services.tape.job.select.transporters.cartridge.not.in.device"
                );
                if (waitIfCartridgeNotInDevice) {
                    removeTransporterLoad(request);
                    return RunJobObjectActionResponse.waiting(reason);
                } else {
                    resetPreparedResources(request);
                    return RunJobObjectActionResponse.failed(reason).setCanRetry(false);
                }
            }
            // Reported before the load assignment, which may block.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AssignTransporterLoadResponse loadResponse;
            // Copy-to-tape with several drives may ask not to block, so a source on a different
            // transporter can go first.
            boolean returnImmediatelyIfBlocked = shouldReturnImmediatelyWhenTransporterBlocked(request);
            // The object gate is yielded only for the duration of the assignment call, through
            // try-with-resources.
            try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                loadResponse = transporterService.assignTransporterJobLoad(
                        new AssignTransporterJobLoadRequest(loadResult, loadMap, false, null)
                                .setReturnImmediatelyIfBlocked(returnImmediatelyIfBlocked)
                );
            }
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // Stopped and cancelled results both end as stopped, with no reset at this point.
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED
                        || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
                    return RunJobObjectActionResponse.stopped();
                }
                // WAITING releases everything, marks this source retry-blocked for a short time
                // and wakes the other objects on the coordinator.
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.WAITING) {
                    String reason = Lang.get(
                            "services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied",
                            loadResponseResult
                    );
                    resetPreparedResources(request);
                    markSourceRetryWaitingForTransporter(request);
                    return RunJobObjectActionResponse.waiting(reason);
                }
                // Any other unsatisfied result fails without retry and without a reset at this
                // point.
                String reason = Lang.get(
                        "services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied",
                        loadResponseResult
                );
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(false)
                        .setReason(reason);
            }
            // The satisfied load response is stored in the object context for later actions.
            request.getContext().addActionState(loadResponse);

            request.getJobObjectRunListener().reportUsedTransporters(
                    usedTransporters[0],
                    usedTransporters[1]
            );

            alerter.l7info(
                    Options.prefixedBy(device),
                    "services.tape.job.select.transporters.finished",
                    RenderingUtils.prettySeconds(startTime, DateTime.now())
            );
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * True only for copy-to-tape jobs allowed more than one drive, with a coordinator, when some
     * other remaining, non-retry-blocked source resolves to a different transporter than this one.
     * Example: this source on transporter 7 and others on 7 and 9 give {9}, so true. If any other
     * source's transporter cannot be resolved, including a federated repository, the answer is
     * false and the call blocks as usual.
     */
    private boolean shouldReturnImmediatelyWhenTransporterBlocked(RunJobObjectActionRequest request) {
        Job job = request.getParentContext().getJob();
        Integer configuredMaxTapeDrive = job.getJobOptions() != null ? job.getJobOptions().getMaxTapeDrive() : null;
        if (!job.isBackupCopyToTape()
                || configuredMaxTapeDrive == null
                || configuredMaxTapeDrive <= 1) {
            return false;
        }

        TapeMultiDriveCoordinatorState coordinatorState =
                getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return false;
        }

        try {
            String currentSourceVid = request.getContext().getSrcInfo() == null ?
                    null : request.getContext().getSrcInfo().getVid();
            Long currentTransporterId = resolveSourceTransporterId(request.getContext().getSourceObject());
            if (currentSourceVid == null || currentTransporterId == null) {
                return false;
            }

            Map<String, SourceObject> sourceObjectByVid = getSourceObjectsByVid(job);
            List<String> remainingSourceVids = coordinatorState.getRemainingSourceVids();

            Set<Long> otherRunnableTransporterIds = new HashSet<>();
            // Skips null vids, this object's own source and sources that are still retry-blocked.
            for (String sourceVid : remainingSourceVids) {
                if (sourceVid == null
                        || sourceVid.equals(currentSourceVid)
                        || coordinatorState.isSourceRetryBlocked(sourceVid)) {
                    continue;
                }

                SourceObject sourceObject = sourceObjectByVid.get(sourceVid);
                Long transporterId = resolveSourceTransporterId(sourceObject);
                if (transporterId == null) {
                    // One unresolvable source makes the whole answer false.
                    return false;
                }
                if (!currentTransporterId.equals(transporterId)) {
                    otherRunnableTransporterIds.add(transporterId);
                }
            }
            return !otherRunnableTransporterIds.isEmpty();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Blocks this source from retrying for BC2T_TRANSPORTER_WAIT_RETRY_BLOCK_MS, then signals
     * every waiter on the coordinator so it can re-check.
     */
    private void markSourceRetryWaitingForTransporter(RunJobObjectActionRequest request) {
        TapeMultiDriveCoordinatorState coordinatorState =
                getTapeMultiDriveCoordinatorState(request.getParentContext());
        if (coordinatorState == null) {
            return;
        }

        String sourceVid = request.getContext().getSrcInfo() == null ?
                "null" : request.getContext().getSrcInfo().getVid();
        coordinatorState.markRetryWaiting(sourceVid, BC2T_TRANSPORTER_WAIT_RETRY_BLOCK_MS);
        coordinatorState.signalAll();
    }

    /**
     * Maps source vid to source object, skipping null entries and null vids; with duplicate vids
     * the later object wins, and a null list gives an empty map.
     */
    private Map<String, SourceObject> getSourceObjectsByVid(Job job) {
        Map<String, SourceObject> sourceObjectByVid = new HashMap<>();
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        if (sourceObjects == null) {
            return sourceObjectByVid;
        }
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject != null && sourceObject.getSourceVid() != null) {
                sourceObjectByVid.put(sourceObject.getSourceVid(), sourceObject);
            }
        }
        return sourceObjectByVid;
    }

    /**
     * Null for a missing source, a federated repository or a repository without a transporter
     * host; callers treat that as unknown.
     */
    private Long resolveSourceTransporterId(SourceObject sourceObject) throws Exception {
        if (sourceObject == null || sourceObject.getSourceVid() == null) {
            return null;
        }
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupRepository repository = gr.reattach(sourceBo).getRepository();
        if (repository == null || repository.isFederatedRepository() || repository.getTransporterHost() == null) {
            return null;
        }
        return repository.getTransporterHost().getId();
    }

    /**
     * The request uuid is stored before the allocation runs, so cleanup can find it even if the
     * run fails.
     */
    protected RunJobObjectActionResponse allocateBandwidth(RunJobObjectActionRequest request) {
        TapeResourceState tapeJobState = getTapeState(request);
        String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(
                request.getParentContext(),
                request.getContext()
        );
        tapeJobState.setBandwidthAllocationRequestUuid(requestUuid);
        return jobRunAllocateBandwidthService.run(request, requestUuid);
    }

    /**
     * Uses the uuid saved by allocateBandwidth, which is null when nothing was allocated.
     */
    protected RunJobObjectActionResponse removeAllocatedBandwidth(RunJobObjectActionRequest request) {
        TapeResourceState tapeJobState = getTapeState(request);
        return jobRunAllocateBandwidthService.runCleanupAfterMainRun(
                request,
                tapeJobState.getBandwidthAllocationRequestUuid()
        );
    }

    /**
     * The source transporter is the one of the source backup object's repository; for a federated
     * repository, it comes from the repository of the source savepoint in
     * FederatedBackupCopyState. Without a repository, the transporter assigned to the current
     * cartridge's device is used, or null when no cartridge or device is set.
     */
    private TransporterHost getSourceTransporter(RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupRepository br = gr.reattach(sourceBo).getRepository();
        if (br != null) {
            if(br.isFederatedRepository()) {
                return getSourceTransporterOfFederatedRepository(request);
            }

            return gr.reattach(br.getTransporterHost());
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TapeCartridge tapeCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                if (tapeCartridge != null && tapeCartridge.getDevice() != null) {
                    return (T) gr.reattach(tapeCartridge.getDevice().getAssignedTransporter());
                }
                return null;
            }
        });
    }

    private TransporterHost getSourceTransporterOfFederatedRepository(RunJobObjectActionRequest request) {
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        return gr.get(BackupRepository.class, backupCopyState.getSourceSavepoint().getActualRepositoryId())
                .getTransporterHost();
    }

    /**
     * The target transporter is a repository's own transporter, or for a federated one the target
     * repository's transporter from FederatedBackupCopyState. For tape storage it is the
     * transporter assigned to the device in the tape state, so the device must already be
     * selected; other storage kinds throw.
     */
    private TransporterHost getTargetTransporter(RunJobObjectActionRequest request) {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        Storage storage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (storage instanceof BackupRepository) {
            if (((BackupRepository) storage).isFederatedRepository()) {
                return getTargetTransporterOfFederatedRepository(request);
            }
            return ((BackupRepository) storage).getTransporterHost();
        } else if (storage instanceof TargetTapeBackupStorage) {
            TapeDevice tapeDevice = InventoryUtils.get(gr, getTapeState(request).getDeviceVid());
            return tapeDevice.getAssignedTransporter();
        }
        throw new FeatureNotSupportedException("unsupported storage: " + storage.getName());
    }

    private TransporterHost getTargetTransporterOfFederatedRepository(RunJobObjectActionRequest request) {
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        return backupCopyState.getTargetRepository().getTransporterHost();
    }

    /**
     * Sends a waiting-for-tape email only when email is configured and the
     * system.tape.job.email.wait.for.timeout setting is true (default false).
     * WAITING_INSERTED_TAPE gets its own texts and every other reason the new-tape texts.
     * Recipients come from the job report list, falling back to the general list only when the
     * first is null. Failures are logged, not thrown.
     */
    public void notifyToEmail(Job job, SourceObject sourceObject, JobExecutionStep.WAITING_REASON waitingReason) {
        try {
            boolean canSendMail = this.emailService.isConfigured() &&
                    this.settingsService.getBooleanValue("system.tape.job.email.wait.for.timeout", false);
            if (canSendMail) {
                String subject;
                String message;
                String jobName = job.getName();

                switch (waitingReason) {
                    case WAITING_NEW_TAPE:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                        break;
                    case WAITING_INSERTED_TAPE:
                        subject = Lang.get("services.tape.wait.inserted.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.inserted.tape.body", jobName);
                        break;
                    default:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                }
                SendEmailRequest smr = new SendEmailRequest().setMessage(message).setSubject(subject)
                        .setTo(Optional.ofNullable(this.settingsService.getValue("system.email.job.report.recipient.list"))
                                .orElse(this.settingsService.getValue("system.email.recipient.list"))
                        );
                this.emailService.sendEmail(smr);
            }
        } catch (Throwable t) {
            alerter.l7error(
                    "services.tape.job.email.notification.failed",
                    Utils.getDescription(t)
            );
            alerter.error(t);
        }
    }

    /**
     * Repositories are converted directly, and a cartridge through the integration of the device
     * it is assigned to; any other storage throws.
     */
    public PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(gr, backupObjectStorage, false);
        }
        if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeService.getTapeDeviceJobServiceIntegration(tapeDevice)
                    .getPluginBackupDataStorage(tapeCartridge);
        }
        throw new FeatureNotSupportedException("Backup object storage unsupported");
    }

    /**
     * A repository gives its own transporter, and a cartridge the transporter assigned to its
     * device; any other storage throws.
     */
    public TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return ((BackupRepository) backupObjectStorage).getTransporterHost();
        }
        if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeDevice.getAssignedTransporter();
        }
        throw new FeatureNotSupportedException("Storage is invalid");
    }

    /**
     * Maps the four incomplete-backup reasons to localized texts; any other reason, null included,
     * gives null.
     */
    public String convertToReasonText(ExtendedCallResult.REASON responseReason) {
        if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP.equals(responseReason)) {
            return Lang.get("services.tape.reason.incomplete.backup");
        } else if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.equals(responseReason)) {
            return Lang.get("services.tape.reason.cartridge.full");
        } else if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.equals(responseReason)) {
            return Lang.get("services.tape.reason.cartridge.write.protected");
        } else if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY.equals(responseReason)) {
            return Lang.get("services.tape.reason.device.busy");
        }
        return null;
    }

    /**
     * Prefers the latest alarm related to the cartridge and falls back to the latest one for the
     * source vid.
     */
    public Event getLatestAlarm(Job job, SourceObject sourceObject, TapeCartridge cartridge) throws EventServiceException {
        Event latestAlarm = eventDataMiningService.getLatestAlarmForRelated(job, cartridge);
        if (latestAlarm != null) {
            return latestAlarm;
        }
        return eventDataMiningService.getLatestAlarmForRelated(job, sourceObject.getSourceVid());
    }

    /**
     * Starts a read activity only while no operation uuid is set, so repeated calls during one
     * read emit a single STARTED activity; the new uuid links the later finish activity to it.
     */
    public void startReadingCartridgeActivity(final TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState, final TapeCartridge cartridge, final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) throws TapeServiceException {
        if (tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge))
                    .generateActivity(cartridge,
                            tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(),
                            AbstractTapeJobEvent.ACTION.READ,
                            AbstractTapeJobEvent.TYPE.STARTED,
                            null,
                            null,
                            initiator,
                            initiatorUser);
        }
    }

    /**
     * Emits an OK read activity under the current operation uuid, then clears it so the next start
     * begins a new operation.
     */
    public void finishReadingCartridge(
            final TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState,
            final TapeCartridge cartridge,
            String reason,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser
    ) throws TapeServiceException {
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge))
                .generateActivity(cartridge,
                        tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(),
                        AbstractTapeJobEvent.ACTION.READ,
                        AbstractTapeJobEvent.TYPE.OK,
                        reason,
                        null,
                        initiator,
                        initiatorUser);
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    /**
     * The activity is OK only when the finished state is SUCCEEDED, otherwise FAILED. The latest
     * alarm is attached only when no reason text is given, with the job object used as the source
     * object for that lookup. The uuid is then cleared.
     */
    public void finishReadingFailedCartridgeActivity(
            final Job job,
            final JobObject jobObject,
            final FinishedJobStateInfo finishedJobStateInfo,
            final TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState,
            final TapeCartridge cartridge,
            String reason,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser
    ) throws TapeServiceException, EventServiceException {
        AbstractTapeJobEvent.TYPE type = finishedJobStateInfo != null
                && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == finishedJobStateInfo.getState()
                ? AbstractTapeJobEvent.TYPE.OK
                : AbstractTapeJobEvent.TYPE.FAILED;
        Event latestEvent = reason == null ? getLatestAlarm(job, jobObject, cartridge) : null;
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge))
                .generateActivity(cartridge,
                        tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(),
                        AbstractTapeJobEvent.ACTION.READ,
                        type,
                        reason,
                        latestEvent,
                        initiator,
                        initiatorUser);
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    /**
     * True when this cartridge holds the end of the savepoint: either the savepoint is
     * non-cross-tape and its first tape backup is on this cartridge, or any of its tape backups
     * marked last partial is on this cartridge.
     */
    public boolean isLastSavepointPart(Savepoint savepoint, TapeCartridge cartridge) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Savepoint localSp = AbstractTapeJobService.this.gr.reattach(savepoint);
                LinkedList<TapeBackup> tapeBackups = localSp.getLinkedTapeBackups();
                // First check if this is a non-cross-tape backup for this cartridge
                if (localSp.isNonCrossTape() && tapeBackups.get(0).getTapeCartridge().equals(cartridge)) {
                    return (T) Boolean.valueOf(true);
                }
                // Now search for the last partial backup
                for (TapeBackup tapeBackup : tapeBackups) {
                    if (tapeBackup.isLastPartial() && tapeBackup.getTapeCartridge().equals(cartridge)) {
                        return (T) Boolean.valueOf(true);
                    }
                }
                return (T) Boolean.valueOf(false);
            }
        });
    }

    /**
     * Reason that will be set in locking information.
     */
    protected LockingConstants.LOCK_REASON getLockReason(Job job) {
        // Checks copy-to-tape first, then recovery to a repository; every other job falls through
        // to recovery of VMs.
        return job.isBackupCopyToTape() ?
                LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN : job.isRecoveryTapeBackupToRepository() ?
                LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
    }

    /**
     * Drops the current transporter load and bandwidth first, then selects transporters and
     * allocates bandwidth again. Transporter selection returns on any result that is not ok, but
     * bandwidth only on a failure, so other bandwidth results still end in success and mark the
     * state as holding all resources.
     */
    protected RunJobObjectActionResponse reselectAndLockTransporterLoad(
            RunJobObjectActionRequest request,
            TapeResourceState tapeJobContextState
    ) {
        removeTransporterLoad(request);
        removeAllocatedBandwidth(request);

        RunJobObjectActionResponse response = selectAndLockTransporters(request);
        if (!response.isOk()) {
            return response;
        }
        response = allocateBandwidth(request);
        if (response.isFail()) {
            return response;
        }
        tapeJobContextState.setHasAllResourcesForJob(true);
        return RunJobObjectActionResponse.succeeded();
    }


    /**
     * Copy-to-tape jobs read the device from the state's device vid; other jobs use the source
     * device of the state's cartridge, which must be set.
     */
    private TapeDevice getSelectedTapeDevice(final Job job, final TapeResourceState tapeJobState) throws TapeServiceException {
        return job.isBackupCopyToTape() ?
                (TapeDevice) InventoryUtils.get(gr, tapeJobState.getDeviceVid()) :
                tapeService.getSourceDevice(tapeJobState.getTapeCartridge().getId());
    }

}
