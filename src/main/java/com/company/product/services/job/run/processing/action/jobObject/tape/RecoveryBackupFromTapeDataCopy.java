/*
 * Recovers backups stored on tape cartridges into a repository as a data-copy action for each job
 * object, and keeps a tape read activity open across the objects that share one cartridge
 * operation. Before each savepoint, doBeforeCreateSavepoint waits for any drive command that may
 * still be running and selects or swaps the source cartridge. doBeforeCallPlugin then marks the
 * cartridge READING and opens the read activity once per operation id. doAfterJobResponse puts the
 * cartridge back ONLINE, reports the outcome, closes the activity, and on an incomplete-savepoint
 * failure moves on to the next cartridge. postRun closes any activity still pending and resets
 * prepared resources. State is shared through RecoveryBackupFromTapeJobObjectState on the object
 * context and TapeCartridgeExecutionOrderState on the parent run context.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.TapeResourceState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.TapeReadActivityFinishEvent;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup of this bean name in the Spring container yields a new
 * instance, so fields held by the instance belong to that one action object.
 */
@Component(RecoveryBackupFromTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeDataCopy extends AbstractTapeBackupCopyDataCopy {

    public static final String BEAN_NAME = "RecoveryBackupFromTapeDataCopy";

    @Autowired
    private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupToRepositoryJobService;

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        // Any job that is not a recovery of tape backups to a repository is rejected before
        // processing starts.
        if (!job.isRecoveryTapeBackupToRepository()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups,
            BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage,
            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        // Always true, whatever the arguments: recovered savepoints keep the type they had at the
        // source.
        return true;
    }

    @Override
    protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) {
        // Requests a single shared lock on the savepoint, owned by the job and tagged with the
        // recovery-from-tape reason; unLockResources later releases the returned container.
        return lockService
                .lock(CollectionUtils.arl(LockRequest.shared(savepoint, LockOwner.create(job), true,
                        LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE)), null);
    }

    @Override
    protected void unLockResources(LockContainer lockContainer) {
        lockService.unlock(lockContainer);
    }

    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject,
            boolean isIncrementalWithFullBackups, boolean fullBackup, JobObjectRunContext jobObjectRunContext,
            RunJobObjectActionRequest request) throws Exception {
        // Only a failed response is acted on here, and its reason becomes the exception message.
        // The savepoints to add are then read from the object's recovery state, and the list of
        // savepoints to remove is always empty.
        final RunJobObjectActionResponse response = recoveryTapeBackupToRepositoryJobService.calcRecoverySavepoints(request);
        if (response.isFail()) {
            throw new JobRunnerException(response.getReason().toString());
        }
        final RecoveryBackupFromTapeJobObjectState state = getState(jobObjectRunContext);
        // Copied into a new list, so changes the caller makes to the pair do not alter the state's
        // own list.
        final List<Savepoint> spToAdd = new ArrayList<>(state.getSavepointsForRecovery());
        final List<Savepoint> spToRemove = new ArrayList<>();
        return new ImmutablePair<>(spToAdd, spToRemove);
    }

    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        // The source is the cartridge held in the parent run's execution-order state, so every
        // object in the run reads from whatever cartridge that state currently points at.
        final TapeCartridgeExecutionOrderState tapeCartridgeState =
                jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        return gr.reattach(tapeCartridgeState.getTapeCartridge());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // The target is resolved from the source object's target storage vid.
        return InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
    }

    @Override
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
        final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        final TapeCartridgeExecutionOrderState tapeCartridgeState =
                jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
        // The cast relies on getSourceStorage returning the cartridge from the execution-order
        // state.
        final TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(jobObjectRunContext);
        final TapeDevice sourceDevice = tapeService.getTapeDeviceByAssignedCartridge(sourceCartridge);

        final TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(sourceDevice);
        // Set before the plugin call; doAfterJobResponse sets the cartridge back to ONLINE
        // whatever the outcome.
        tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);

        final RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);
        // Ownership is what lets postRun settle the read activity and reset resources for this
        // object.
        recoveryState.setOwnsTapeResources(true);
        recoveryState.setCurrentCartridge(sourceCartridge);
        // A null operation id means no read activity is open. The first object creates an id, and
        // later objects reuse it until settleReadActivity clears it. After that, the next call
        // starts a new activity.
        if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            // Armed before the STARTED activity is generated, so a fault in generateActivity still
            // leaves a handle that a later settle can publish a finish for.
            recoveryState.armPendingActivityFinalization(tapeCartridgeState.getTapeCartridgeOperationUuid());
            integration.generateActivity(
                    sourceCartridge,
                    tapeCartridgeState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.READ,
                    AbstractTapeJobEvent.TYPE.STARTED,
                    null,
                    null,
                    getCurrentInitiator(jobRunContext),
                    jobRunContext.getInitiatedByInfo()
            );
        }
        // The plugin call that follows may leave a drive command running. doBeforeCreateSavepoint
        // waits on it while this flag is set, and postRun passes it to resetPreparedResources.
        recoveryState.setDriveCommandMayBeRunning(true);
    }

    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext,
            RunDataCopyResponse runDataCopyResponse, Savepoint savepoint, JobObjectRunListener jobObjectRunListener,
            boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid,
            String internalSpIdentifier, DateTime copyDate, boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        final TapeResourceState tapeJobState = getTapeJobState(jobObjectRunContext);
        final RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);
        if (recoveryState != null) {
            // Only an OK response clears the flag. A failed or stopped copy may have left the
            // drive busy, so the flag stays set.
            recoveryState.setDriveCommandMayBeRunning(!response.isOk());
        }
        // Falls back to the cartridge remembered in the recovery state when the execution-order
        // state no longer yields one.
        final TapeCartridge sourceCartridge = resolveSourceCartridge(jobObjectRunContext, recoveryState);
        if (sourceCartridge == null) {
            return finalizeWithoutCartridge(recoveryState, tapeJobState, response, runDataCopyResponse, sourceObject);
        }
        final TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
        final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        // The cartridge goes back to ONLINE in every outcome before anything else is reported.
        tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
        // The first branch handles responses that are neither OK nor stopped. A response of
        // another status that is not a failure does nothing here and leaves the pending activity
        // for postRun to settle.
        if (!response.isOk() && !response.isStopped()) {
            if (response.isFail()) {
                alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge),
                        "services.tape.jo.recovery.from.tape.failed", response.getReason());
                final BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);
                // A plugin whose last job state is SUCCEEDED, although the response failed, makes
                // the read activity report OK instead of FAILED.
                final boolean jobStateInfoSucceeded = jobStateInfo != null
                        && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState();
                final String reason = recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
                // The latest alarm for the job, object and cartridge is looked up only when the
                // plugin gave no reason text, so the activity still carries a cause.
                final Event latestEvent = reason == null ?
                        recoveryTapeBackupToRepositoryJobService.getLatestAlarm(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(), sourceCartridge) : null;
                final AbstractTapeJobEvent.TYPE failEventType = jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK
                        : AbstractTapeJobEvent.TYPE.FAILED;
                // Record the outcome first, then close the read activity in
                // `finally`, so a fault while generating the activity cannot
                // leave it open.
                recordFinalizationIntent(recoveryState, failEventType, reason);
                try {
                    integration.generateActivity(
                            sourceCartridge,
                            tapeJobState.getTapeCartridgeOperationUuid(),
                            AbstractTapeJobEvent.ACTION.READ,
                            failEventType,
                            reason,
                            latestEvent,
                            getCurrentInitiator(jobRunContext),
                            jobRunContext.getInitiatedByInfo()
                    );
                } finally {
                    settleReadActivity(recoveryState, tapeJobState);
                }

                // This flag means the savepoint continues on another cartridge, so the code swaps
                // cartridges instead of only reporting the failure.
                final boolean incompleteBackupWithFull = runDataCopyResponse.isFailedByIncompleteSavepoint();
                if (incompleteBackupWithFull) {
                    if (recoveryState != null) {
                        // The cartridge is about to be ejected, so no drive command needs to be
                        // awaited before the next savepoint.
                        recoveryState.setDriveCommandMayBeRunning(false);
                    }
                    final TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(sourceCartridge);
                    jobRunContext.setNextSavepoint(false);
                    alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge),
                            "services.tape.job.next.source.cartridge.request", StringUtils.toString(nextCartridge));
                    // The order matters: the current cartridge is ejected and its lock released,
                    // then prepared resources are reset, and only then does the shared state point
                    // at the next cartridge for doSelect to acquire.
                    integration.ejectCartridge(jobObjectRunContext.getJob(), sourceCartridge);
                    lockService.unlock(tapeJobState.getLockResult(sourceCartridge));
                    recoveryTapeBackupToRepositoryJobService.resetPreparedResources(runJobObjectActionRequest);
                    tapeJobState.setTapeCartridge(nextCartridge);
                    // When no next cartridge exists, this message names none and the code falls
                    // through to the cannot-find failure below.
                    alerter.l7info(Options.prefixedBy(sourceObject, savepoint, nextCartridge),
                            Lang.get("services.tape.jo.recovery.from.tape.next.tape.waiting",
                                    CommonUtils.getNoneOnEmptyName(nextCartridge)));
                    if (nextCartridge != null) {
                        // A failed selection of the next tape is returned as the object's result.
                        final RunJobObjectActionResponse selectNextTapeResponse = recoveryTapeBackupToRepositoryJobService.doSelect(runJobObjectActionRequest);
                        if (!selectNextTapeResponse.isOk()) {
                            return selectNextTapeResponse;
                        }
                        // Re-runs savepoint creation for the same savepoint, now reading from the
                        // next cartridge.
                        return createSavepoint(savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup,
                                fullBackupMode, runJobObjectActionRequest, null, internalSpIdentifier, false,
                                isIncrementalWithFullBackups);
                    }

                    // Replaces the plugin's failure with a cannot-find failure when no next
                    // cartridge exists.
                    response = RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find"));
                }
            }
        } else {
            // Capture the success-or-stopped outcome before processing;
            // the read activity is closed in `finally` so a processing
            // fault cannot leave it open (see `settleReadActivity`).
            recordFinalizationIntent(recoveryState, convertJobResponseToEventType(response),
                    recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()));
            try {
                // The job execution is loaded only for its schedule name, which the target
                // analysis needs.
                final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(
                        runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(),
                        null,
                        jobObjectRunContext.getJobExecutionStep(),
                        (BackupCopyJob) getLastPluginJob(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCountInMinutes(jobRunContext),
                        targetStorageVid,
                        jobObjectRunListener
                );
                // Emitted after the target analysis, so a fault there skips this activity. The
                // finally block still publishes the recorded outcome.
                integration.generateActivity(
                        sourceCartridge,
                        tapeJobState.getTapeCartridgeOperationUuid(),
                        AbstractTapeJobEvent.ACTION.READ,
                        convertJobResponseToEventType(response),
                        recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                        null,
                        getCurrentInitiator(jobRunContext),
                        jobRunContext.getInitiatedByInfo()
                );
            } finally {
                settleReadActivity(recoveryState, tapeJobState);
            }
        }

        // On the failure path, this is the plugin response unless the incomplete-savepoint
        // handling replaced it.
        return response;
    }

    @Override
    protected void prepareBackupEncryptionInfoForPluginCall(Job job,
            BackupEncryptionInfo backupEncryptionInfo,
            BackupObject sourceItem, BackupObject targetItem,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter, Savepoint savepoint,
            boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception {
        final JobOptions jobOptions = job.getJobOptions();
        // There are three cases. The source backup is encrypted, or the job's own encryption
        // applies, or neither. In the last case nothing is marked and no transporter check runs.
        boolean isUsedBackupEncryption = false;
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            // A source that needs a password raises an alarm and stops the object, because this
            // path has no way to supply one.
            if (backupEncryptionInfo.isNeedPassword()) {
                alarm(new EventBecr002(job, sourceItem,
                        describe(job, InventoryTypeService.toVid(sourceItem))));
                throw new JobRunnerException("Feature does not support");
            } else {
                backupEncryptionInfo.setHasEncryptedSource(true);
                JobConstants.BACKUP_ENCRYPTION backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION;
                // A known backup id switches the mode from source encryption to source
                // re-encryption.
                if (backupEncryptionInfo.getBackupId() != null) {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION;
                }
                backupEncryptionInfo.setEncryptionMode(backupEncryptionMode);
                isUsedBackupEncryption = true;
            }
        } else if (jobOptions.isUseBackupEncryption()) {
            // For cross-tape copies, transit encryption info must already exist and be enabled
            // from an earlier call. Otherwise the object fails.
            if (crossTape) {
                if (transitBackupEncryptionInfo == null ||
                        !transitBackupEncryptionInfo.isUseBackupEncryption()) {
                    throw new JobRunnerException(Lang.get(
                            "services.jobrunner.jo.action.backup.copy.encryption.cross.tapes.error"));
                } else {
                    alerter.info(Options.prefixedBy(job),
                            Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes"));
                }
            } else {
                // Otherwise the transit info is rebuilt from the job options and the target, and
                // the previous value is passed in.
                transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(
                        jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
            }
            isUsedBackupEncryption = true;
        }
        if (isUsedBackupEncryption) {
            // Transporter compatibility is checked only when one of the encryption cases applied.
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
    }

    @Override
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
        // Returns the plugin's last job state only when it is a BackupCopyFinishedJobStateInfo.
        // Anything else yields null, which doAfterJobResponse treats as not succeeded.
        if (runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse
                .getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo) {
            return (BackupCopyFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
        }
        return null;
    }

    private RecoveryBackupFromTapeJobObjectState getState(JobObjectRunContext context) {
        // May return null. Every caller that dereferences the state checks for that first, except
        // doBeforeCallPlugin and collectAffectedSavepoints.
        return context.getActionState(RecoveryBackupFromTapeJobObjectState.class);
    }

    private TapeCartridge resolveSourceCartridge(JobObjectRunContext context,
            RecoveryBackupFromTapeJobObjectState recoveryState) throws Throwable {
        final TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(context);
        // Only when the execution-order state gives no cartridge does the remembered cartridge
        // from the recovery state serve as the source.
        if (sourceCartridge == null && recoveryState != null) {
            final TapeCartridge recoveryCartridge = recoveryState.getCurrentCartridge();
            return recoveryCartridge == null ? null : gr.reattach(recoveryCartridge);
        }
        return sourceCartridge;
    }

    private RunJobObjectActionResponse finalizeWithoutCartridge(RecoveryBackupFromTapeJobObjectState recoveryState,
            TapeResourceState tapeJobState, RunJobObjectActionResponse response,
            RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject) {
        // The source cartridge is lost: close the read activity and fail
        // the object unless it was stopped.
        recordFinalizationIntent(recoveryState, convertJobResponseToEventType(response),
                recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()));
        // The activity is settled before the warning, so the operation id is cleared even though
        // no cartridge status can be updated.
        settleReadActivity(recoveryState, tapeJobState);
        alerter.l7warn(Options.prefixedBy(sourceObject), "services.tape.jo.recovery.from.tape.cartridge.lost");
        // A stopped object keeps its stopped response. Any other outcome becomes a non-retryable
        // cartridge-lost failure.
        if (response.isStopped()) {
            return response;
        }

        return RunJobObjectActionResponse
                .failed(Lang.get("services.tape.jo.recovery.from.tape.cartridge.lost.reason"))
                .setCanRetry(false);
    }

    /**
     * Records the read activity's outcome on its pending finalization
     * handle, if there is one.
     */
    private void recordFinalizationIntent(RecoveryBackupFromTapeJobObjectState recoveryState,
            AbstractTapeJobEvent.TYPE eventType, String reason) {
        // With no state or no armed handle, there is no activity to record an outcome for.
        if (recoveryState == null || recoveryState.getPendingActivityFinalization() == null) {
            return;
        }
        // Called before generateActivity, so the finish published in the following finally block
        // carries this outcome even if generating the activity throws.
        recoveryState.getPendingActivityFinalization().setIntent(eventType, reason);
    }

    /**
     * Publishes the pending finish of the read activity, reporting any
     * fault, and always clears the cartridge operation id.
     */
    private void settleReadActivity(RecoveryBackupFromTapeJobObjectState recoveryState,
            TapeResourceState tapeJobState) {
        try {
            // Faults while publishing are reported rather than thrown, so the caller's own result
            // or exception is not replaced.
            publishReadActivityFinish(recoveryState);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Cleared in every case, so the next doBeforeCallPlugin opens a fresh read activity
            // under a new id.
            tapeJobState.setTapeCartridgeOperationUuid(null);
        }
    }

    /**
     * Publishes the finish event of the read activity from the pending
     * finalization handle and clears the handle. Does nothing without one.
     */
    private void publishReadActivityFinish(RecoveryBackupFromTapeJobObjectState recoveryState) {
        if (recoveryState == null || recoveryState.getPendingActivityFinalization() == null) {
            return;
        }
        final RecoveryBackupFromTapeJobObjectState.PendingActivityFinalization pending =
                recoveryState.getPendingActivityFinalization();
        // The finish carries the operation id, outcome and reason stored on the handle by
        // recordFinalizationIntent.
        alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeReadActivityFinishEvent(
                pending.getOperationUuid(), pending.getOutcome(), pending.getReason()));
        // The handle is cleared only after a successful publish, so later settles do nothing. If
        // eventInfo throws, the handle stays, and a later settle, such as the one in postRun, can
        // try again.
        recoveryState.clearPendingActivityFinalization();
    }

    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request,
            Savepoint sourceSavepoint)
            throws Throwable {
        final JobObjectRunContext jobObjectRunContext = request.getContext();
        final Job job = jobObjectRunContext.getJob();
        final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        final TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext()
                .getActionState(TapeCartridgeExecutionOrderState.class);
        final RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);
        if (recoveryState != null) {
            // Marked here as well, so postRun cleans up even when the plugin call is never
            // reached.
            recoveryState.setOwnsTapeResources(true);
        }
        // The wait happens only when the previous copy may have left a drive command running and
        // the execution-order state has a drive assigned. Once the wait succeeds, the flag is
        // cleared.
        if (recoveryState != null && recoveryState.isDriveCommandMayBeRunning() && tapeJobState.getDriveVid() != null) {
            final RunJobObjectActionResponse driveResponse =
                    recoveryTapeBackupToRepositoryJobService.waitForPreviousDriveCommand(request);
            if (!driveResponse.isOk()) {
                return driveResponse;
            }
            recoveryState.setDriveCommandMayBeRunning(false);
        }
        // The savepoint's own first cartridge is compared with the one currently in use to decide
        // whether a swap is needed.
        final TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(sourceSavepoint);
        final TapeCartridge usedSourceCartridge = tapeJobState.getTapeCartridge() == null ? null
                : gr.reattach(tapeJobState.getTapeCartridge());
        // The first savepoint of the run has no cartridge in use, so the needed one is stored and
        // selected.
        if (usedSourceCartridge == null) {
            tapeJobState.setTapeCartridge(sourceCartridge);
            return recoveryTapeBackupToRepositoryJobService.doSelect(request);
        } else if (!usedSourceCartridge.equals(sourceCartridge)) {
            alerter.l7info(Options.prefixedBy(sourceObject, sourceSavepoint, sourceCartridge, usedSourceCartridge),
                    "services.tape.job.next.source.cartridge.request", StringUtils.toString(sourceCartridge));

            if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE == usedSourceCartridge.getStatus()) {
                final TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(usedSourceCartridge);
                integration.ejectCartridge(job, usedSourceCartridge);
            }
            recoveryTapeBackupToRepositoryJobService.releaseSourceCartridgeLock(request, usedSourceCartridge);
            boolean keepTransporterLoad = recoveryTapeBackupToRepositoryJobService
                    .isSameSourceTransporter(usedSourceCartridge, sourceCartridge);
            tapeJobState.setTapeCartridge(sourceCartridge);
            tapeJobState.setHasAllResourcesForJob(false);
            if (!keepTransporterLoad) {
                recoveryTapeBackupToRepositoryJobService.removeTransporterLoad(request);
            }
            return recoveryTapeBackupToRepositoryJobService.doSelect(request);
        }

        // The same cartridge is still in use, so nothing has to change.
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public void doAfterCopySavepoints(RunJobObjectActionRequest request) {
        try {
            // Only library-backed devices get an eject, and an OFFLINE cartridge is skipped.
            // Faults are reported rather than thrown, so the copy result stands.
            final TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(request.getContext());
            if (sourceCartridge != null && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != sourceCartridge.getStatus()) {
                Job job = request.getContext().getJob();
                final TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
                if (integration instanceof TapeLibraryJobServiceIntegration) {
                    integration.ejectCartridge(job, sourceCartridge);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // Settle the read activity before releasing the tape resources,
        // and only when this object took ownership of them.
        final RecoveryBackupFromTapeJobObjectState recoveryState =
                getState(request.getContext());
        // Objects that never took ownership leave the shared tape resources alone, so they neither
        // settle another object's activity nor reset its resources.
        final boolean ownsTapeResources = recoveryState != null && recoveryState.isOwnsTapeResources();
        if (ownsTapeResources) {
            try {
                // The pending read activity is settled before resources are reset, so its finish
                // is published while the operation id is still set.
                settleReadActivity(recoveryState, getTapeJobState(request.getContext()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        try {
            if (ownsTapeResources) {
                // The drive flag tells the reset whether a drive command may still be running.
                recoveryTapeBackupToRepositoryJobService.resetPreparedResources(request,
                        recoveryState.isDriveCommandMayBeRunning());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Base post-run handling always runs, even when the steps above failed, since their faults
        // are reported and not thrown.
        return super.postRun(request);
    }

}
