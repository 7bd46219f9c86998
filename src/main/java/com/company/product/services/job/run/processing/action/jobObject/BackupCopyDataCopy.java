/*
 * Copies the savepoints of one job object from a source backup storage to a target backup storage,
 * and applies the job's retention to the target. On its first call, run() works out which source
 * savepoints to copy and which target savepoints to delete, and keeps both lists in fields. Every
 * later call on the same prototype instance then carries on with what is left in those lists. For
 * each savepoint it takes locks, chooses full or incremental and the encryption mode, and for
 * federated repositories picks a member and its transporter load. It then builds a plugin request
 * in preparePluginCall and runs it through createSavepoint. The fields fullBackup and
 * transitBackupEncryptionInfo, and the FederatedBackupCopyState in the run context, carry each
 * savepoint's decisions into the next one, so the order of the loop matters. The protected hooks
 * doBeforeCreateSavepoint, doBeforeCallPlugin, getAndResetTargetBo and doAfterCopySavepoints do
 * little or nothing here, and subclasses can override them.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.FiJobRepositoryUtils;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.SAVEPOINT_RETENTION_MODE;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr006;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError362;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.dataCopy.BackupCopySelectAndLockTransporterService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryLockCheck;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.EncryptionUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.util.logging.Options.prefixedBy;

/**
 * Prototype scope gives every lookup of this bean a new instance, so the per-run fields below
 * (runCount, the savepoint lists, fullBackup, transitBackupEncryptionInfo) belong to one instance
 * only and are not shared with other lookups.
 */
@Component(BackupCopyDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupCopyDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "BackupCopyDataCopy";

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected TapeBackupService tapeBackupService;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    @Autowired
    private BackupCopySelectAndLockTransporterService backupCopySelectAndLockTransporterService;

    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Counts calls to run that have finished on this instance; run's outer finally increments it
     * on success, failure, stop or exception alike. While it is 0, run builds the savepoint lists,
     * and preparePluginCall sends no custom state when there is no target object yet.
     */
    protected int runCount = 0;

    /**
     * Source savepoints still waiting to be copied, set once by the first run. The copy loop
     * removes each entry once it is copied, skipped or found deleted, so a later run on this
     * instance handles only what remains after a FAILED or STOPPED result.
     */
    protected List<Savepoint> savepointsToAdd;

    /**
     * Source savepoints whose copy returned OK or SKIPPED during any run of this instance; entries
     * are only ever appended here.
     */
    protected List<Savepoint> addedSavepoints = new ArrayList<>();

    /**
     * Target savepoints that retention marks for deletion. filterSavepointsToRemoveAfterCopy trims
     * it so that surviving incremental chains stay whole. removeSavepoints(SourceObject, List)
     * then drops every uuid the backup service reports as removed, so a second removal pass only
     * retries the rest.
     */
    protected List<Savepoint> savepointsToRemove;

    /**
     * Decides whether the next savepoint is copied as full. It is first set on the first run, set
     * back to false after each OK or SKIPPED copy, and can be set to true again for a single
     * savepoint by the source-type, encryption or federated-member rules in the loop.
     */
    protected boolean fullBackup;

    /**
     * True when the copy scope alone forces a full copy: either the oldest savepoint to copy is
     * older than the first surviving target savepoint, or only the latest savepoint is copied.
     * While it is true, run does not turn an encrypted synthetic full back into an incremental.
     */
    protected boolean fullBackupRequiredByCopyScope;

    /**
     * Encryption settings used to write target data when the source savepoint is not itself
     * encrypted. prepareBackupEncryptionInfoForPluginCall builds it or loads it from the target's
     * latest full, and keeps it across savepoints, so incrementals copied in the same run reuse
     * the settings chosen for their full.
     */
    protected BackupEncryptionInfo transitBackupEncryptionInfo;

    /**
     * Load value sent to the plugin as the number of disks to process when the allocated-load map
     * has no entry for the source transporter.
     */
    private static final int DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING = 1;

    /**
     * Copies every pending savepoint of one job object, then applies retention to the target. A
     * FAILED or STOPPED copy is returned at once. Otherwise data copy is reported as finished, or
     * skipped when nothing was copied, target savepoints are removed and success is returned. A
     * federated lock failure becomes a retryable failure; a missing federated member or any other
     * Throwable becomes a non-retryable one. Whatever happens, the outer finally releases any
     * federated space reservation and increments runCount.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Rejects jobs that are not of type BACKUP_COPY and jobs with a tape target; the
            // JobRunnerException lands in the Throwable handler below and is returned as a
            // non-retryable failure.
            assertSupportedJob(job);
            SourceObject jobObject = jobObjectRunContext.getSourceObject();

            // The source backup object is resolved once here and reused both for locking source
            // savepoints and for the lock-failure alarm.
            final BackupObject sourceBo = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
            final boolean isCopyOneLatestOnly = jobRunContext.isCopyOneLatestOnly();
            boolean hasMaxSavepointCount = hasMaxSavepointCount(jobRunContext);
            // The effective retention mode can be null: a job with schedule retention, copying
            // repository-to-repository or to tape, with a custom run retention and neither
            // copy-one-latest nor a max count, gets null. isExactly(null) is then false, so the
            // EXACT-only removal before the loop is skipped.
            SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, jobRunContext.hasCustomRetentionSetting(), isCopyOneLatestOnly, hasMaxSavepointCount);
            JobConstants.FULL_BACKUP_MODE fullBackupMode = backupModeResponse.getFullBackupMode();
            // True only when the target storage is a repository whose data storage type is
            // INCREMENTAL_WITH_FULL_BACKUPS; only in that layout does each copied savepoint carry
            // a FULL or INCREMENTAL type that this method has to choose.
            final boolean isIncrementalWithFullBackups = isTargetIncrementalWithFullBackup(InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid()));
            // When true, each non-full copy below takes the full flag from the source savepoint's
            // type. This requires both storages to be repositories of the same data storage type,
            // an incremental-with-full target, and EXACT retention; the method casts both storages
            // to BackupRepository.
            boolean shouldUseSourceSavepointType = shouldUseSourceSavepointType(isIncrementalWithFullBackups, getSourceStorage(jobObjectRunContext), getTargetStorage(jobObjectRunContext), savepointRetentionMode);
            boolean isExactly = isExactly(savepointRetentionMode);

            //Collect needed info for first run only.
            if (runCount == 0) {
                // Runs only on the first call. collectAffectedSavepoints runs inside
                // gr.readAndReturn and returns a pair: the source savepoints to copy come first
                // and the target savepoints to delete second. Later calls reuse the leftovers of
                // both lists and the fullBackup value left by the previous call.
                final Pair<List<Savepoint>, List<Savepoint>> affectedSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) collectAffectedSavepoints(jobObject, isIncrementalWithFullBackups, backupModeResponse.isFullBackup(), jobObjectRunContext, request);
                    }
                });
                savepointsToAdd = affectedSavepoints.getOne();
                savepointsToRemove = affectedSavepoints.getTwo();
                // True when the oldest savepoint to copy is older than the first target savepoint
                // that is not being removed, or when no target savepoint survives at all; in both
                // cases the copy cannot build on an existing target savepoint that comes before
                // it.
                boolean willCopyOldestSavepoint = willCopyOldestSavepointToTargetBo(savepointsToAdd, savepointsToRemove, jobObject);
                boolean isFull = backupModeResponse.isFullBackup();
                fullBackupRequiredByCopyScope = willCopyOldestSavepoint || isCopyOneLatestOnly;
                if (job.isTapeBackupRelated()) {
                    // Tape-related jobs force a full copy whenever the scope requires one,
                    // whatever the target layout. Copying only the latest savepoint also switches
                    // the mode to ACTIVE, so every savepoint of this call starts from an ACTIVE
                    // full.
                    fullBackup = isFull || willCopyOldestSavepoint || isCopyOneLatestOnly;
                    fullBackupMode = isCopyOneLatestOnly ? FULL_BACKUP_MODE.ACTIVE : fullBackupMode;
                    if (job.isRecoveryTapeBackupToRepository()) {
                        // A recovery from tape into a repository starts with nextSavepoint cleared
                        // on the parent run context. The copy loop sets the flag on the job run
                        // context after each successful copy, and preparePluginCall passes it to
                        // the plugin.
                        request.getParentContext().setNextSavepoint(false);
                    }
                } else {
                    // Other jobs force a full copy from scope only when the target keeps full and
                    // incremental types. For example, isFull=false and
                    // willCopyOldestSavepoint=true with a target that is not
                    // INCREMENTAL_WITH_FULL_BACKUPS leaves fullBackup false.
                    fullBackup = isFull || (isIncrementalWithFullBackups && (willCopyOldestSavepoint || isCopyOneLatestOnly));
                }
                if (!isFull && (willCopyOldestSavepoint || isCopyOneLatestOnly)) {
                    // Logs both reasons for the forced full, but only when the selected backup
                    // mode was not already full.
                    alerter.l7info(prefixedBy(job),"services.jobrunner.jo.action.backup.force.full"
                        ,String.valueOf(willCopyOldestSavepoint), String.valueOf(isCopyOneLatestOnly));
                }
            }
            if (isExactly) {
                // In EXACT mode, target savepoints outside the retention set are deleted before
                // copying starts. doAfterCopySavepoints runs removal again after the loop, and
                // that pass handles only the entries this one did not remove.
                removeSavepoints(request);
            }
            // Progress units per savepoint: the listener's total (CommonConstants.PROGRESS_10000
            // for high precision, 100 otherwise) divided by the count with integer division. For
            // example, 3 savepoints on a 100-unit listener get 33 each, so the last one ends at
            // 99; an empty list gives 0 and avoids dividing by zero.
            int spProgressSpan = savepointsToAdd.isEmpty() ? 0 : (progressListener.isHighPrecision() ? CommonConstants.PROGRESS_10000 : 100) / savepointsToAdd.size();
            int count = 0;
            // Fixed before the loop starts removing entries; it feeds the "n of m" progress
            // messages and the aggregated listener's child-task count.
            final int initialCount = savepointsToAdd.size();
            int actualSavepointCopiedCount = 0;
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, jobObjectRunListener, initialCount);
            boolean isBackupCopyFromOrToFederatedRepository = jobObjectRunContext.isBackupCopyFromOrToFederatedRepository();
            // True only for the first savepoint of this call. getFederatedBackupCopyState uses it
            // to keep a member that is already selected instead of selecting again; later
            // savepoints set it false and trigger a fresh selection.
            boolean federatedFirstDetectMemberRun = true;

            // Collects every lock taken in this call, on source and target savepoints, so that the
            // finally block releases all of them on normal exit, on an early return and on a lock
            // failure.
            LockContainer finalLocks = null;
            // Becomes true once any savepoint uses encryption while the job itself has backup
            // encryption switched off, meaning the encryption comes from the source savepoint;
            // after the loop this triggers EventBecr006.
            boolean isContainedEncryption = false;
            try {
                // All source savepoints are locked before any copy starts. Each container is
                // merged into finalLocks before assertLocked checks it, so locks that did succeed
                // are still released if a later one fails and a LockServiceException reaches
                // handleFailedLocking.
                for (Savepoint savepoint : savepointsToAdd) {
                    final LockContainer lockContainer = lockSavepointForProcessing(job, sourceBo, savepoint);
                    finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, lockContainer);
                    LockUtils.assertLocked(lockContainer);
                }
                // An explicit iterator lets handled savepoints be removed from savepointsToAdd
                // during the loop, which is what allows a retried run to resume with the
                // remainder.
                for (Iterator<Savepoint> iterator = savepointsToAdd.iterator(); iterator.hasNext(); ) {
                    if (isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }
                    if (job.isBackupCopyRepositoryToRepository()) {
                        // Target savepoints are locked before each savepoint except the first,
                        // because lockTargetSavepoints returns null while count is 0. Savepoints
                        // that already hold a backup-copy lock are skipped there; the new locks
                        // are merged into finalLocks.
                        List<LockContainer> locks = lockTargetSavepoints(job, jobObject, count);
                        if (locks != null) {
                            final LockContainer targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
                            finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, targetSpLocks);
                        }
                    }
                    Savepoint savepoint = iterator.next();
                    FederatedBackupCopyState backupCopyState = null;
                    if (isBackupCopyFromOrToFederatedRepository) {
                        // Prepares the federated state for this savepoint: source transporter
                        // change detection, and target member reuse on the first savepoint or a
                        // new selection on later ones.
                        backupCopyState = getFederatedBackupCopyState(jobObjectRunContext, jobObject, savepoint, fullBackup, federatedFirstDetectMemberRun);
                        federatedFirstDetectMemberRun = false;
                    }
                    String prevSpUuid = null;
                    if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                        // For a tape target the doBeforeCreateSavepoint hook prepares the
                        // cartridge; any non-OK result is returned as the result of the whole run.
                        final RunJobObjectActionResponse selectAndLockCartridgeResponse = doBeforeCreateSavepoint(request, savepoint);
                        if (!selectAndLockCartridgeResponse.isOk()) {
                            return selectAndLockCartridgeResponse;
                        }

                        final Savepoint currentSavepoint = savepoint;
                        // For tape, the previous savepoint is the target's last savepoint. It is
                        // used only when the tape service reports a complete savepoint on the
                        // target and the savepoint being copied was created after it; otherwise
                        // prevSpUuid stays null.
                        prevSpUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                final SourceObject localTargetJo = gr.reattach(jobObject);
                                if (localTargetJo.getTargetVid() != null) {
                                    BackupObject targetBo = InventoryUtils.getExisting(gr, localTargetJo.getTargetVid());
                                    Savepoint lastSavepoint = targetBo.getLastSavepoint();
                                    if (tapeBackupService.hasCompleteSavepoint(targetBo) && lastSavepoint != null && currentSavepoint.getCreated().isAfter(lastSavepoint.getCreated())) {
                                        return (T) targetBo.getLastSavepointUuid();
                                    }
                                }
                                return null;
                            }
                        });
                    } else {
                        // For storage other than tape, the previous savepoint is the last one in
                        // the target's list that was created before the savepoint being copied, or
                        // null when there is none.
                        Savepoint previousSavepoint = getPreviousSavepoint(savepoint, jobObject);
                        if (previousSavepoint != null) {
                            prevSpUuid = previousSavepoint.getUuid();
                        }
                    }
                    String internalSpIdentifier = null;
                    // A recovery from tape passes the savepoint's internal identifier to the
                    // plugin and runs the same pre-create hook as a tape target.
                    if (job.isRecoveryTapeBackup()) {
                        internalSpIdentifier = savepoint.getInternalSavepointIdentifier();
                        final RunJobObjectActionResponse checkResponse = doBeforeCreateSavepoint(request, savepoint);
                        if (!checkResponse.isOk()) {
                            return checkResponse;
                        }
                    }
                    final String uuid = savepoint.getUuid();
                    // The savepoint is read again by reattach. A null result means it was deleted
                    // after the lists were built, so it is dropped from the list, counted as done
                    // for progress, and any space reserved for it on a federated member is
                    // released.
                    savepoint = gr.reattach(savepoint);
                    if (savepoint == null) {
                        alerter.l7info("services.jobrunner.jo.action.backup.sp.removed",uuid);
                        iterator.remove();
                        count++;
                        aggregatedJobObjectRunListener.finishChildTask();
                        if (backupCopyState != null) {
                            backupCopyState.releaseSpaceReservation();
                        }
                        continue;
                    }
                    // Counts savepoints actually sent to the plugin, as opposed to those found
                    // deleted; when it stays 0, the data copy step is reported as skipped rather
                    // than finished.
                    actualSavepointCopiedCount++;
                    alerter.l7info(prefixedBy(savepoint),"services.jobrunner.jo.action.backup.next.sp"
                        ,(count + 1),initialCount);
                    int progress = count * spProgressSpan;
                    // Each savepoint gets its own sub-range of the progress bar. For example, with
                    // span 33 and count 1 the plugin reports within 33..66.
                    ProgressListener spProgressListener = progressListener.withSpan(progress, ((count + 1) * spProgressSpan));
                    aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
                    // Under the source-type rule, a copy that is not already full becomes full
                    // exactly when the source savepoint is FULL, so fulls and incrementals keep
                    // their types on the target.
                    if (shouldUseSourceSavepointType && !fullBackup) {
                        fullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
                    }
                    boolean isUseEncryption = isEncryptedBackupCopyJob(job.getJobOptions(), savepoint);
                    // With encryption, an incremental copy or a synthetic full is re-decided from
                    // the source layout. A FULL source savepoint in an
                    // INCREMENTAL_WITH_FULL_BACKUPS source repository forces a full copy. A full
                    // copy of an encrypted incremental in SYNTHETIC mode between two such
                    // repositories goes back to incremental, unless the scope requires a full.
                    if (isUseEncryption && (!fullBackup || fullBackupMode == FULL_BACKUP_MODE.SYNTHETIC)) {
                        BackupObjectStorage sourceStorage = getSourceStorage(jobObjectRunContext);
                        boolean isSourceRepositoryIncrementalWithFullBackup = sourceStorage instanceof BackupRepository &&
                                ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
                        if (isSourceRepositoryIncrementalWithFullBackup && Savepoint.TYPE.FULL.equals(savepoint.getType())) {
                            fullBackup = true;
                        } else if (fullBackup && isSourceRepositoryIncrementalWithFullBackup && isIncrementalWithFullBackups && !fullBackupRequiredByCopyScope &&
                                shouldKeepEncryptedIncrementalType(savepoint, fullBackupMode)) {
                            // Stay incremental with encrypted savepoints to keep original savepoint types,
                            // unless a full backup is required by the backup copy scope
                            fullBackup = false;
                            alerter.info(prefixedBy(savepoint), "The encrypted savepoint is copied as incremental to keep the type of the source recovery point.");
                        }
                    }
                    if (!isContainedEncryption) {
                        // Only turns on; once any savepoint contributes encryption the job does
                        // not enable itself, later savepoints cannot switch the flag off.
                        isContainedEncryption = isUseEncryption && !job.getJobOptions().isUseBackupEncryption();
                    }
                    if (isBackupCopyFromOrToFederatedRepository) {
                        if (actualSavepointCopiedCount == 1) {
                            // The first savepoint actually copied counts as a first
                            // member-detection run even if earlier entries were dropped as
                            // deleted, so doTransporterLoadForFederatedRepository assigns
                            // transporter load for it without first cleaning up.
                            backupCopyState.setFirstDetectMemberRun(true);
                        }
                        // Assigns transporter load and bandwidth, and for isFiJobRepository
                        // targets reserves space; any result other than OK or SKIPPED ends the run
                        // with that result.
                        final RunJobObjectActionResponse beforeCreateResponse = doBeforeCreateSavepointForFederatedRepository(request, savepoint);
                        if (!beforeCreateResponse.isOkOrSkipped()) {
                            return beforeCreateResponse;
                        }
                        // When the selected federated member differs from the current one, this
                        // savepoint is written as an ACTIVE full with no previous savepoint uuid,
                        // so the plugin does not link it to data on another member.
                        if (backupCopyState.isChangeTargetMember()) {
                            fullBackup = true;
                            fullBackupMode = FULL_BACKUP_MODE.ACTIVE;
                            prevSpUuid = null;
                        }
                    }
                    // The execution step records whether this copy is full before the plugin runs,
                    // and the updated step replaces the one in the context.
                    final JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(), fullBackup);
                    jobObjectRunContext.setJobExecutionStep(jes);

                    RunJobObjectActionResponse response = createSavepoint(savepoint, jobObjectRunContext, aggregatedJobObjectRunListener, fullBackup, fullBackupMode, request, prevSpUuid, internalSpIdentifier, false, isIncrementalWithFullBackups);
                    if (isBackupCopyFromOrToFederatedRepository) {
                        // Space reserved for this savepoint is released right after the plugin
                        // call, whatever the result.
                        doAfterCreateSavepointForFederatedRepository(request);
                    }
                    switch (response.getResult()) {
                        case SKIPPED:
                        case OK:
                            // Resetting fullBackup here makes every following savepoint an
                            // incremental by default, unless one of the rules above turns it back
                            // on for that savepoint.
                            fullBackup = false;
                            jobRunContext.setNextSavepoint(true);
                            addedSavepoints.add(savepoint);
                            iterator.remove();
                            try {
                                // Failures while closing the plugin call are logged only; they do
                                // not change the result of a copy that has already succeeded.
                                closeLastPluginCall(jobObject);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                            count++;
                            progress = count * spProgressSpan;
                            jobObjectRunListener.reportProgress(progress);

                            // Cloning the file index happens after the copy and never fails the
                            // run; errors become an alarm inside processCopyFileIndexingData.
                            processCopyFileIndexingData(job, jobObject, savepoint);

                            // Logs the progress value divided by 100f; for example, 3333 on a
                            // high-precision listener is logged as 33.33, and 33 on a 100-unit
                            // listener as 0.33.
                            alerter.l7info("services.jobrunner.jo.action.backup.done.sp",savepoint.getUuid(),progress / 100f);
                            break;
                        case FAILED:
                        case STOPPED:
                            // The savepoint that failed or stopped, and every one after it, stays
                            // in savepointsToAdd; the finally block below still releases all locks
                            // before the response is returned.
                            aggregatedJobObjectRunListener.finishDataCopy();
                            return response;
                        default:
                            throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                    }
                }
                if (isContainedEncryption && !job.isRecoveryTapeBackup()) {
                    // The full or incremental label comes from the backup mode chosen for the run,
                    // not from the per-savepoint fullBackup field; recovery tape backups never
                    // raise this event.
                    notification(new EventBecr006(job, jobObject, eventRenderingService.describe(activity, job.getHvType(), jobObject.getSourceVid()), backupModeResponse.isFullBackup() ? Lang.get("common.backup.type.full") : Lang.get("common.backup.type.incremental")));
                }
            } catch (LockServiceException le) {
                // The source backup object is passed both as the job item and as the locked item
                // for the EventError330 alarm and the retryable failure.
                return handleFailedLocking(finalLocks, job, sourceBo, sourceBo);
            } finally {
                unLockResources(finalLocks);
            }

            // When every pending savepoint turned out to be deleted, the data copy step is
            // reported as skipped instead of finished.
            if (actualSavepointCopiedCount == 0) {
                aggregatedJobObjectRunListener.skipStepDataCopy();
            } else {
                aggregatedJobObjectRunListener.finishDataCopy();
            }
            // Runs retention removal after copying; with EXACT mode this is the second removal
            // pass in the same call.
            doAfterCopySavepoints(request);
            request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
            return RunJobObjectActionResponse.succeeded();
        } catch (FederatedRepositoryLockCheck.LockedException e) {
            // target federation member lock check
            alarm(e.getEvent());
            // Retryable failure with a preformatted reason. The flag tells the retry to defer
            // federated repository selection, since the member lock check found the target busy.
            return RunJobObjectActionResponse.failed(e.getMessage())
                    .setCanRetry(true)
                    .setReasonPreformatted(true)
                    .setFederatedRepositorySelectionDeferred(true);
        } catch (NoAvailableFederatedMemberException e) {
            // No federated member can take the data; the failure is final and no retry is offered.
            return RunJobObjectActionResponse.failed(e.getMessage())
                    .setCanRetry(false);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(false);
        } finally {
            try {
                // Releasing the reservation here covers every exit path, including exceptions
                // thrown before the per-savepoint release steps. runCount is incremented in an
                // inner finally, so it advances even if the release throws.
                final FederatedBackupCopyState state = request.getContext().getActionState(FederatedBackupCopyState.class);
                if (state != null) {
                    state.releaseSpaceReservation();
                }
            } finally {
                runCount++;
            }
        }
    }

    /**
     * Returns the (full flag, full mode) pair for an encrypted copy, and changes something only
     * for an incremental or a synthetic full. An INCREMENTAL_WITH_FULL_BACKUPS source makes the
     * flag follow the savepoint's type; a SAAS_REPOSITORY source turns a full into ACTIVE mode.
     * For example, (true, SYNTHETIC) from a SaaS repository gives (true, ACTIVE), while (false,
     * SYNTHETIC) from it comes back unchanged.
     */
    protected Pair<Boolean, JobConstants.FULL_BACKUP_MODE> getFullBackupModeForEncryptionBackupCopy(boolean currentFullBackup, JobConstants.FULL_BACKUP_MODE currentFullBackupMode, JobObjectRunContext jobObjectRunContext, Savepoint savepoint) throws Throwable {
        boolean updatedFullBackup = currentFullBackup;
        JobConstants.FULL_BACKUP_MODE updatedFullBackupMode = currentFullBackupMode;
        if (!currentFullBackup || currentFullBackupMode == FULL_BACKUP_MODE.SYNTHETIC) {
            BackupObjectStorage sourceStorage = getSourceStorage(jobObjectRunContext);
            boolean isSourceRepositoryIncrementalWithFullBackup = sourceStorage instanceof BackupRepository &&
                    ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            if (isSourceRepositoryIncrementalWithFullBackup) {
                updatedFullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
            } else {
                boolean isSourceSaasRepository = sourceStorage instanceof BackupRepository &&
                        ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY;
                if (isSourceSaasRepository && currentFullBackup) {
                    updatedFullBackupMode = FULL_BACKUP_MODE.ACTIVE;
                }
            }
        }
        return new ImmutablePair<>(updatedFullBackup, updatedFullBackupMode);
    }

    /**
     * True when the savepoint's own encryption info (looked up with the job's password id) says it
     * is encrypted, otherwise the job's backup encryption option. A SavepointServiceException
     * during the lookup gives false, even when the job enables encryption.
     */
    private boolean isEncryptedBackupCopyJob(JobOptions jobOptions, Savepoint savepoint) {
        try {
            final BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobOptions.getEncryptionPasswordId());
            if (backupEncryptionInfo.isUseBackupEncryption()) {
                return true;
            }
            return jobOptions.isUseBackupEncryption();
        } catch (SavepointServiceException ignore) {
            return false;
        }
    }

    /**
     * Used while building the add list to decide whether a new savepoint keeps its source type
     * instead of following the run's backup mode. It holds only when encryption applies, the
     * source repository is incremental-with-full, and the savepoint is FULL, or, for a full run,
     * an encrypted INCREMENTAL in SYNTHETIC mode. The encryption check reads the instance field
     * fullBackup, while isFullBackupRun feeds only the last clause.
     */
    private boolean shouldKeepEncryptedSavepointType(final BackupObject sourceItem, final Job job,
                                                     final Savepoint savepoint, final boolean isFullBackupRun,
                                                     final FULL_BACKUP_MODE fullBackupMode) {
        final boolean isUseEncryption = isEncryptedBackupCopyJob(job.getJobOptions(), savepoint);
        if (isUseEncryption && (!fullBackup || fullBackupMode == FULL_BACKUP_MODE.SYNTHETIC)) {
            final BackupRepository backupRepository = sourceItem.getRepository();
            return backupRepository != null && backupRepository.isIncrementalWithFullBackup()
                    && (Savepoint.TYPE.FULL.equals(savepoint.getType())
                    || isFullBackupRun && shouldKeepEncryptedIncrementalType(savepoint, fullBackupMode));
        } else {
            return false;
        }
    }

    /**
     * @return {@code true} if encrypted incremental savepoint allowed to be copied to target repository as incremental
     */
    protected boolean shouldKeepEncryptedIncrementalType(Savepoint savepoint, FULL_BACKUP_MODE fullBackupMode) {
        // All three conditions must hold: SYNTHETIC mode, a source type of INCREMENTAL, and the
        // savepoint's own info marked encrypted. ACTIVE mode therefore always gives false.
        return fullBackupMode == FULL_BACKUP_MODE.SYNTHETIC && Savepoint.TYPE.INCREMENTAL.equals(savepoint.getType())
                && isEncryptedSavepoint(savepoint);
    }

    /**
     * Looks up encryption info without any job password id, so only the savepoint's own encryption
     * counts; a lookup failure counts as not encrypted.
     */
    private boolean isEncryptedSavepoint(Savepoint savepoint) {
        try {
            final BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
            return backupEncryptionInfo.isUseBackupEncryption();
        } catch (SavepointServiceException ignore) {
            return false;
        }
    }

    /**
     * Clones the file indexing data of the source savepoint to the copied target savepoint.
     * On failure, raises an alarm for the source VM.
     */
    private void processCopyFileIndexingData(Job targetJob, SourceObject jobObject, Savepoint sourceSavepoint) {
        try {
            // The copied target savepoint is looked up under the target object by the source
            // savepoint's uuid; when none is found, nothing is cloned and no error is raised.
            final SourceObject localSourceObject = gr.reattach(jobObject);
            final Savepoint targetSavepoint = savepointService.getSavepoint(localSourceObject.getTargetVid(), sourceSavepoint.getUuid());
            if (targetSavepoint != null) {
                CloneIndexRequest request = createCloneFileIndexingDataRequest(targetJob, sourceSavepoint, targetSavepoint, jobObject);
                if (request != null) {
                    fileIndexingService.cloneIndex(request);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and raised as a file-indexing alarm for the source VM. A
            // failure while building that alarm is only logged, so indexing problems never fail
            // the copy.
            alerter.error(t);
            try {
                VirtualMachine sourceVm = rtsItemRecoveryService.detectSourceVm(sourceSavepoint.getId());
                String sourceVid = InventoryTypeService.toVid(sourceVm);
                JobTypeDescriptor descriptor = eventRenderingService.describe(activity, targetJob.getHvType(), sourceVid);
                alarm(new EventErrorFileIndexing1(targetJob, sourceVm, descriptor, Utils.getDescription(t)));
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Builds the index clone request from the backup objects that own each savepoint and their
     * repositories. A federated repository is resolved to the member holding the savepoint. It
     * returns null when either side is not stored in a repository, and throws when a repository
     * uuid resolves to null.
     */
    private CloneIndexRequest createCloneFileIndexingDataRequest(Job targetJob, Savepoint sourceSavepoint, Savepoint targetSavepoint, SourceObject jobObject) throws JobRunnerException {
        // source backup data storage from runtime object model
        BackupObject sourceBackupObject = gr.get(BackupObject.class, sourceSavepoint.getBackupObjectSavepointId());
        final BackupRepository sourceBackupRepository = gr.reattach(sourceBackupObject.getRepository());
        if (sourceBackupRepository == null) {
            // non repository source storage not able to clone indexing
            return null;
        }
        // The same helper resolves the source side, so a federated source is identified by the
        // member that stores the source savepoint.
        String sourceBackupRepositoryUuid = getTargetBackupRepositoryUuid(sourceBackupRepository, sourceSavepoint);

        // target backup data storage from runtime object model
        BackupObject targetBackupObject = gr.get(BackupObject.class, targetSavepoint.getBackupObjectSavepointId());
        final BackupRepository targetBackupRepository = gr.reattach(targetBackupObject.getRepository());
        if (targetBackupRepository == null) {
            // no clone for indexing in case target backup data storage not an repository
            return null;
        }
        String targetBackupRepositoryUuid = getTargetBackupRepositoryUuid(targetBackupRepository, targetSavepoint);

        if (sourceBackupRepositoryUuid != null && targetBackupRepositoryUuid != null) {
            return new CloneIndexRequest().setTargetJobId(targetJob.getId()).setTargetJobName(targetJob.getName()).setVmName(jobObject.getName())

                    .setTargetSavepointCreated(targetSavepoint.getCreated())
                    .setTargetSavepointId(targetSavepoint.getId())

                    .setSourceSavepointId(sourceSavepoint.getId())
                    .setSourceBackupObjectUuid(sourceBackupObject.getUuid())
                    .setSourceBackupRepositoryUuid(sourceBackupRepositoryUuid)

                    .setTargetBackupObjectUuid(targetBackupObject.getUuid())
                    .setTargetBackupRepositoryUuid(targetBackupRepositoryUuid);
        } else {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.storage.uuid.null", sourceBackupRepositoryUuid, targetBackupRepositoryUuid));
        }
    }

    /**
     * For a federated repository this returns the uuid of the member the savepoint is stored on,
     * read through its actualRepositoryId; for any other repository it returns the repository's
     * own uuid. It is called for both the source and the target side.
     */
    private String getTargetBackupRepositoryUuid(BackupRepository backupRepository, Savepoint savepoint) {
        if (backupRepository.isFederatedRepository()) {
            BackupRepository repositoryMember = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
            return repositoryMember.getUuid();
        } else {
            return backupRepository.getUuid();
        }
    }

    @SuppressWarnings({"unused"})
    private String getTapeDeviceUuid(long savepointId) throws TapeServiceException {
        final TapeDevice tapeDevice = gr.reattach(tapeService.getTapeDeviceBySavepointId(savepointId));
        return tapeDevice != null ? tapeDevice.getUuid() : null;
    }

    /**
     * Locks the target object's savepoints for this job and skips any that already hold a
     * BACKUP_COPY_JOB_RUN lock. It returns null when nothing has been copied yet (copiedCount 0)
     * or the object has no target; otherwise it returns a list, possibly empty. For example, with
     * count 2 and target savepoints A (already backup-copy locked) and B, it returns one
     * container, for B.
     */
    private List<LockContainer> lockTargetSavepoints(Job job, SourceObject jobObject, int copiedCount) throws Exception {
        List<LockContainer> locks = null;
        String targetVid = gr.reattach(jobObject).getTargetVid();
        if (copiedCount > 0 && targetVid != null) {
            final BackupObject targetBo = InventoryUtils.get(gr, targetVid);
            final List<Savepoint> targetSpList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final BackupObject bo = gr.reattach(targetBo);
                    // The savepoints are reattached inside the read closure so that their lock
                    // status can be queried and they can be locked after the closure returns.
                    return (T) bo.getSavepoints().stream().map(gr::reattach).collect(Collectors.toList());
                }
            });
            locks = new ArrayList<>(targetSpList.size());
            for (Savepoint sp : targetSpList) {
                final LockedStatus lockedStatus = lockService.getLockedStatus(sp);
                boolean spWasLockedByBackupCopy = lockedStatus != null && lockedStatus.getLockReasons().contains(LOCK_REASON.BACKUP_COPY_JOB_RUN);
                if(!spWasLockedByBackupCopy) {
                    locks.add(lockSavepointForProcessing(job, targetBo, sp));
                }
            }
        }
        return locks;
    }

    /**
     * Prepares the federated state for one savepoint, stored in the run context. It records the
     * savepoint and whether the source transporter changes, and returns at once when the target is
     * not federated. On the first savepoint with a member already chosen and no retry requested,
     * it keeps that member and re-reserves space. Otherwise it resolves a member: the fixed one
     * for isFiJobRepository federations, or a new selection. Lock and no-member exceptions pass
     * through; anything else is wrapped.
     */
    private FederatedBackupCopyState getFederatedBackupCopyState(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject, Savepoint savepoint, boolean isFullBackup, boolean firstDetectMemberRun) throws JobRunnerException {
        try {
            final Job job = jobObjectRunContext.getJob();
            sourceObject = gr.reattach(sourceObject);
            final BackupObject targetBackupObject = getTargetBackupObject(sourceObject);
            FederatedBackupCopyState backupCopyState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
            boolean isRetryToSelectNewMember = backupCopyState.isRetryToSelectOtherTargetRepository();
            // Computed before setSourceSavepoint overwrites the recorded savepoint, so the
            // comparison is against the previous savepoint's member.
            boolean isChangeSourceTransporter = isChangeSourceTransporter(backupCopyState, savepoint);
            backupCopyState.setSourceSavepoint(savepoint).setChangeSourceTransporter(isChangeSourceTransporter).setFirstDetectMemberRun(firstDetectMemberRun);
            BackupRepository targetFederatedBr;

            if (!backupCopyState.isTargetFederatedRepository()) {
                return backupCopyState;
            }

            if (backupCopyState.getTargetRepository() != null && !isRetryToSelectNewMember && firstDetectMemberRun) {
                // Space is reserved again only for federations that are not isFiJobRepository and
                // that already hold a reservation. The size is the savepoint's consumed bytes when
                // it can be read, and otherwise the size stored earlier; for example, a savepoint
                // consuming 5 GB replaces a stored 8 GB requirement.
                if (backupCopyState.getSpaceReservation() != null && !backupCopyState.getFederatedRepository().isFiJobRepository()) {
                    final Long currentPointSize = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            final Savepoint currentPoint = gr.reattach(savepoint);
                            return (T)( currentPoint != null ? currentPoint.getConsumed() : null);
                        }
                    });
                    final long spaceRequired = currentPointSize != null ? currentPointSize : backupCopyState.getSpaceRequired();
                    backupCopyState.restoreSpaceReservation(spaceRequired);
                    backupCopyState.setSpaceRequired(spaceRequired);
                }
                return backupCopyState;
            } else {
                targetFederatedBr = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
            }

            if (targetFederatedBr.isFiJobRepository()) {
                return getBackupCopyStateForFiJobRepository(backupCopyState, job, targetBackupObject, targetFederatedBr, jobObjectRunContext.getParentContext());
            } else {
                if (backupCopyState.getTargetRepository() != null && !isRetryToSelectNewMember) {
                    // Unless a retry asked for a different member, the current member is taken out
                    // of the selection history, so it is not excluded and can be picked again for
                    // this savepoint.
                    backupCopyState.getSelectedRepositoryIdHistory().remove(backupCopyState.getTargetRepository().getId());
                }
                return getBackupCopyStateForFederatedRepository(backupCopyState, job, targetBackupObject, savepoint, sourceObject, targetFederatedBr, isFullBackup);
            }
        } catch(FederatedRepositoryLockCheck.LockedException | NoAvailableFederatedMemberException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Selects a member of an ordinary federated repository, excluding members in the selection
     * history, and reserves space on it. The lock check runs before selection and again on the
     * response. On failure it raises EventError27 and a selector exception when out of space,
     * otherwise EventError362 and NoAvailableFederatedMemberException. On success it fills the
     * state, moves the reservation into it and adds the member to the history.
     */
    private FederatedBackupCopyState getBackupCopyStateForFederatedRepository(
            FederatedBackupCopyState backupCopyState,
            final Job job,
            final BackupObject targetBackupObject,
            final Savepoint savepoint,
            SourceObject sourceObject,
            BackupRepository targetFederatedBr,
            boolean isFullBackup)
            throws FederatedRepositoryMemberSelectorServiceException, FederatedRepositoryLockCheck.LockedException, NoAvailableFederatedMemberException {

        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        FederatedRepositoryLockCheck.check(lockService, targetFederatedBr, job, sourceItem, () -> describe(job, InventoryTypeService.toVid(sourceItem)));

        List<Long> excludedRepositoryIds = new ArrayList<>(backupCopyState.getSelectedRepositoryIdHistory());
        // The response is closed at the end of the try block; the reservation is taken out of it
        // first with takeSpaceReservation and handed to the state.
        try (SelectFederatedRepositoryResponse response = federatedRepositoryMemberSelectorService.selectAndReserveTargetRepositoryMember(targetFederatedBr, (over) -> job.getName(), job,
                                                                                                                                          savepoint, sourceItem, targetBackupObject, isFullBackup, excludedRepositoryIds, true)) {

            FederatedRepositoryLockCheck.check(response, targetFederatedBr, job, sourceItem, () -> describe(job, InventoryTypeService.toVid(sourceItem)));
            alerter.l7error(prefixedBy(targetFederatedBr), "services.jobrunner.jo.action.repository.select.target.finish", response.toString());
            if (!response.isSuccess()) {
                if (response.isOutOfSpace()) {
                    Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                    alarm(new EventError27(job, sourceItem, targetFederatedBr, minFreeSpaceByte, describe(job, InventoryTypeService.toVid(sourceItem))));
                    throw new FederatedRepositoryMemberSelectorServiceException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed", targetFederatedBr.getName(), response.getReason()));
                } else {
                    alarm(new EventError362(job, sourceItem, targetFederatedBr, describe(job)));
                    throw new NoAvailableFederatedMemberException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed", targetFederatedBr.getName(), response.getReason()));
                }
            }
            final BackupRepository previousTargetRepository = backupCopyState.getTargetRepository();
            final BackupRepository targetRepository = response.getBackupRepository();
            final boolean changeTargetMember = FederatedRepositoryMemberSelectorService.isChangeTargetMember(targetBackupObject, targetRepository);
            final boolean newTargetMemberIsEmpty = changeTargetMember && FederatedRepositoryMemberSelectorService.isMemberEmpty(targetBackupObject, targetRepository);
            // The transporter counts as changed only when the member changes, a previous member is
            // known, and the two members' transporter host ids differ.
            final boolean isChangeTargetTransporter = changeTargetMember && previousTargetRepository != null && !targetRepository.getTransporterHost().getId().equals(previousTargetRepository.getTransporterHost().getId());
            backupCopyState.setSpaceRequired(response.getSpaceRequired())
                    .setChangeTargetTransporter(isChangeTargetTransporter)
                    .setFederatedRepository(targetFederatedBr)
                    .setTargetRepository(targetRepository)
                    .setChangeTargetMember(changeTargetMember)
                    .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null)
                    .addSelectedRepositoryIdHistory(targetRepository.getId())
                    .setRetryToSelectOtherTargetRepository(false)
                    .setAvailableMemberRemain(response.getAvailableMemberRemain());
            backupCopyState.setSpaceReservation(response.takeSpaceReservation());
            // If anything throws before stateReady is set, the finally releases the reservation
            // just taken; on a normal return the reservation stays with the state until a later
            // release step.
            boolean stateReady = false;
            try {
                alerter.l7info(prefixedBy(targetFederatedBr), "services.jobrunner.jo.action.repository.select.target.success", backupCopyState.toString());
                stateReady = true;
                return backupCopyState;
            } finally {
                if (!stateReady) {
                    backupCopyState.releaseSpaceReservation();
                }
            }
        }
    }

    /**
     * Finds the member for an isFiJobRepository federation without running a selection. It uses
     * the repository of the target object's first listed savepoint when the object has savepoints;
     * otherwise, in FI mode, the member whose path equals the job's target path; otherwise the
     * federated repository itself. When nothing is found it throws with
     * foreverIncrementalTargetNotFoundReason. The member is never marked as changed.
     */
    FederatedBackupCopyState getBackupCopyStateForFiJobRepository(
            final FederatedBackupCopyState backupCopyState,
            final Job job,
            final BackupObject targetBackupObject,
            final BackupRepository targetFederatedBr,
            final JobRunContext jobRunContext)
            throws BackupServiceException, FederatedRepositoryMemberSelectorServiceException {

        BackupRepository targetRepository = null;
        if (targetBackupObject != null && CollectionUtils.isNotNullAndNotEmpty(targetBackupObject.getSavepoints())) {
            targetRepository = gr.get(BackupRepository.class, targetBackupObject.getSavepoints().get(0).getActualRepositoryId());
        } else if (job.isFiMode()) {
            final String targetPath = FiJobRepositoryUtils.getTargetJobRepositoryPath(job.getFiJobUuid(), targetFederatedBr);
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(targetFederatedBr);
            for (BackupRepository member : repositoryMembers) {
                if (targetPath.equals(member.getPath())) {
                    targetRepository = member;
                    break;
                }
            }
        } else {
            targetRepository = targetFederatedBr;
        }

        if (targetRepository == null) {
            throw new FederatedRepositoryMemberSelectorServiceException(
                    foreverIncrementalTargetNotFoundReason(targetFederatedBr, jobRunContext, job, targetBackupObject));
        }

        backupCopyState
                .setFederatedRepository(targetFederatedBr)
                .setTargetRepository(targetRepository)
                .setChangeTargetMember(false)
                .setRetryToSelectOtherTargetRepository(false);

        return backupCopyState;
    }

    /**
     * Builds the reason for a failure to resolve a Forever Incremental target repository.
     * When a job repository created in the current run was looked for, a recorded
     * creation failure is added to the reason.
     */
    static String foreverIncrementalTargetNotFoundReason(final BackupRepository parent,
                                                         final JobRunContext jobRunContext,
                                                         final Job job,
                                                         final BackupObject targetBackupObject) {
        // A newly created member was looked for only when the object has no target yet and the job
        // is in FI mode; only then is the run context asked for a recorded creation failure for
        // this parent.
        final boolean lookedForCreatedMember = targetBackupObject == null && job.isFiMode();
        final String creationFailure = lookedForCreatedMember
                ? jobRunContext.getForeverIncrementalJobRepositoryCreationFailure(parent.getId())
                : null;
        // Without a recorded failure the not-found message names only the parent repository; with
        // one, the creation-failed message also carries the failure text.
        if (creationFailure == null) {
            return Lang.get("services.jobrunner.jo.action.repository.select.target.not.found", parent.getName());
        }
        return Lang.get("services.jobrunner.jo.action.repository.select.target.creation.failed", parent.getName(), creationFailure);
    }

    /**
     * True only when the source is federated, a previous source savepoint is recorded, the two
     * savepoints sit on different members, and those members use different transporter hosts. For
     * example, two savepoints on members that share one transporter give false.
     */
    private boolean isChangeSourceTransporter(FederatedBackupCopyState backupCopyState, Savepoint currentSavepoint) { // NOSONAR CCN
        if (backupCopyState.isSourceFederatedRepository() && backupCopyState.getSourceSavepoint() != null) {
            if (backupCopyState.getSourceSavepoint().getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                return false;
            } else {
                final BackupRepository previousSourceBr = gr.get(BackupRepository.class, backupCopyState.getSourceSavepoint().getActualRepositoryId());
                final BackupRepository currentSourceBr = gr.get(BackupRepository.class, currentSavepoint.getActualRepositoryId());
                return !previousSourceBr.getTransporterHost().getId().equals(currentSourceBr.getTransporterHost().getId());
            }
        } else {
            return false;
        }
    }

    /**
     * Reassigns transporter load and bandwidth for a federated copy. The source transporter comes
     * from the member holding the savepoint or from the source object's repository; the target
     * transporter comes from the selected member or the target storage. The work is done on a
     * first detection run or when either transporter changed. A change cleans up the previous load
     * first. A null state returns SKIPPED, and any Throwable is wrapped.
     */
    private RunJobObjectActionResponse doTransporterLoadForFederatedRepository(RunJobObjectActionRequest request, FederatedBackupCopyState backupCopyState, SourceObject sourceObject, Savepoint sourceSavepoint) throws JobRunnerException {
        try {
            if (backupCopyState == null) {
                return RunJobObjectActionResponse.skipped();
            } else {
                final TransporterHost sourceTransporter;
                if (backupCopyState.isSourceFederatedRepository()) {
                    sourceTransporter = gr.get(BackupRepository.class, sourceSavepoint.getActualRepositoryId()).getTransporterHost();
                } else {
                    final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    sourceTransporter = gr.reattach(sourceBo.getRepository()).getTransporterHost();
                }
                final TransporterHost targetTransporter;
                if (backupCopyState.isTargetFederatedRepository()) {
                    targetTransporter = backupCopyState.getTargetRepository().getTransporterHost();
                } else {
                    final BackupRepository targetBr = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    targetTransporter = targetBr.getTransporterHost();
                }

                final boolean mustDoTransporterLoad = backupCopyState.isFirstDetectMemberRun() || backupCopyState.isChangeSourceTransporter() || backupCopyState.isChangeTargetTransporter();
                if (mustDoTransporterLoad) {
                    if (!backupCopyState.isFirstDetectMemberRun()) {
                        // On the first detection run nothing was assigned by this step yet, so
                        // cleanup is skipped; on a later transporter change the old load and
                        // bandwidth are removed before new ones are assigned.
                        cleanupTransporterLoadAndBandwidthThrowing(request, sourceObject);
                    }
                    RunJobObjectActionResponse response = doTransporterLoadAndBandwidthThrowing(request, sourceTransporter, targetTransporter);
                    if (!response.isOk()) {
                        return response;
                    }
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }


    /**
     * Locks transporters first, then allocates bandwidth under a request uuid derived from the run
     * and object contexts. A non-OK lock result, or a bandwidth result that is neither OK nor
     * SKIPPED, is returned unchanged.
     */
    private RunJobObjectActionResponse doTransporterLoadAndBandwidthThrowing(RunJobObjectActionRequest request, TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        RunJobObjectActionResponse response;
        response = backupCopySelectAndLockTransporterService.selectAndLockTransporter(request, sourceTransporter, targetTransporter);
        if (!response.isOk()) {
            return response;
        }
        final String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getContext().getParentContext(), request.getContext());
        response = jobRunAllocateBandwidthService.run(request, requestUuid);
        if (!response.isOkOrSkipped()) {
            return response;
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Undoes the previous assignment: it cleans up bandwidth under the same derived request uuid,
     * then removes the load recorded for this source object in ManageTransporterLoadState. A load
     * entry must exist for the object's vid, because getRequestId is called on it directly.
     */
    private void cleanupTransporterLoadAndBandwidthThrowing(RunJobObjectActionRequest request, SourceObject sourceObject) {
        final String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getContext().getParentContext(), request.getContext());
        jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, requestUuid);
        final ManageTransporterLoadState transporterLoadState = request.getParentContext().getActionState(ManageTransporterLoadState.class);
        final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
        transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
    }

    /**
     * Returns null when the job object has no target yet; otherwise it loads the target and
     * initialises its savepoint list inside the read, so callers can walk the savepoints
     * afterwards.
     */
    private BackupObject getTargetBackupObject(SourceObject sourceObject) throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                gr.initialize(backupObject.getSavepoints());
                return (T) backupObject;
            }
        });
    }

    /**
     * Raises EventError330 for the blocking activity and returns a retryable failure.
     */
    private RunJobObjectActionResponse handleFailedLocking(LockContainer failedLocks, Job job, Identifiable sourceItem, Identifiable lockItem) {
        final BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();

        // hasOwner is true exactly when no blocking lock info or no owner is available; in that
        // case the reason key is reason1 with no argument, and otherwise reason2 with the owner's
        // name.
        final boolean hasOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        final String failReason = hasOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
        alarm(new EventError330(job, sourceItem, lockItem, LockUtils.getShortBlockingActivity(blockingLockInfo), describe(job, InventoryTypeService.toVid(sourceItem))));
        return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(Lang.toKey(failReason, hasOwner ? null : blockingLockInfo.getLockOwner().getName()));

    }

    /**
     * Checks whether copying would start before every kept target savepoint. For example, with
     * savepoints to add [t5, t6], to remove [t1] and target [t1, t3], t1 is skipped and t3 is the
     * first survivor; t5 is not before t3, so the result is false. With target [t1] only, no
     * target savepoint survives and the result is true, as it is for a missing target object.
     */
    private boolean willCopyOldestSavepointToTargetBo(List<Savepoint> savepointsToAdd, List<Savepoint> savepointsToRemove, final SourceObject jobObject) throws Exception {
        if (savepointsToAdd.isEmpty()) {
            return false;
        } else {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The first entry is taken as the oldest, which relies on
                    // collectAffectedSavepoints sorting the add list.
                    Savepoint oldestSavepointToCopy = savepointsToAdd.get(0);
                    BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
                    Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
                    List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
                    for (Savepoint targetSavepoint : targetSavepoints) {
                        if (!toRemoveTimestampSet.contains(targetSavepoint.getCreated())) {
                            return (T) Boolean.valueOf(oldestSavepointToCopy.getCreated().isBefore(targetSavepoint.getCreated()));
                        }
                    }
                    return (T) Boolean.TRUE;
                }
            });
        }
    }

    /**
     * Walks the whole target list and keeps the last savepoint in list order that was created
     * before the one being added. For example, target [t1, t3, t7] with t5 being added gives t3;
     * with no earlier savepoint, or no target object, it gives null.
     */
    private Savepoint getPreviousSavepoint(final Savepoint savepointToAdd, final SourceObject jobObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                SourceObject localSourceObject = gr.reattach(jobObject);
                BackupObject targetItem = InventoryUtils.get(gr, localSourceObject.getTargetVid());
                List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
                Savepoint previousSavepoint = null;
                for (Savepoint targetSavepoint : targetSavepoints) {
                    if (targetSavepoint.getCreated().isBefore(savepointToAdd.getCreated())) {
                        previousSavepoint = targetSavepoint;
                    }
                }
                return (T) previousSavepoint;
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight for this action, compared with 2 returned by getPostRunWeight.
        return 100;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        final com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                final BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((BackupCopyJobImpl)pluginJob).setTargetBackupObject(
                        new JobObjectInfo(bo.getUuid(), bo.getName())
                    );
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) throws Exception {
        // Locks with the job as owner and the BACKUP_COPY_JOB_RUN reason; lockTargetSavepoints
        // checks for that same reason to avoid locking a savepoint twice.
        return backupService.lockSavepointForProcessing(savepoint, sourceBo, LockOwner.create(job), false, true, LOCK_REASON.BACKUP_COPY_JOB_RUN);
    }

    protected void unLockResources(LockContainer lockContainer) {
        backupService.unlockBackupResources(lockContainer);
    }

    /**
     * Copies one savepoint. It resolves the storages (federated-aware), the target info, the copy
     * date in the first schedule's timezone and the expiration date, then builds the plugin
     * request in a read closure and calls the plugin. If savepointCorruptionHandlingService
     * detects a corrupted backup in the response, the call is repeated once with the same request.
     * The result goes through doAfterJobResponse; any Throwable becomes a JobRunnerException.
     */
    protected RunJobObjectActionResponse createSavepoint(
                                                         final Savepoint savepoint,
                                                         JobObjectRunContext jobObjectRunContext,
                                                         JobObjectRunListener jobObjectRunListener,
                                                         boolean fullBackup,
                                                         JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                         RunJobObjectActionRequest runJobObjectActionRequest,
                                                         String prevSavepointUuid,
                                                         String internalSpIdentifier,
                                                         boolean crossTapes,
                                                         boolean isIncrementalWithFullBackups) throws JobRunnerException {
        try { // NOSONAR CCN
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            final SourceObject jobObject = getAndResetTargetBo(gr.reattach(jobObjectRunContext.getSourceObject()), crossTapes);

            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final AssignTransporterLoadResponse detectionResponse = jobObjectRunContext.getActionState(AssignTransporterLoadResponse.class);
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            final JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            final Pair<BackupObjectStorage, BackupObjectStorage> storagePair = getSourceAndTargetStorage(jobObjectRunContext, savepoint);
            BackupObjectStorage sourceStorage = storagePair.getOne();
            BackupObjectStorage targetStorage = storagePair.getTwo();
            final GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);
            Job job = gr.reattach(jobRunContext.getJob());

            List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job);
            // Only the first schedule's timezone is used; a job with no schedules gets a null
            // timezone, which is handed to DatetimeUtils.toTimezone as is.
            String resolveTimezone = jobSchedules.isEmpty() ? null : jobSchedules.getFirst().resolveTimezone();
            final DateTime copyDate = DatetimeUtils.toTimezone(executionStartTime, resolveTimezone);
            DateTime expirationDate = getSavepointExpirationDateByJob(job, jobRunContext, savepoint);
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Without a transporter detection response the allocated load is an empty map,
                    // so getDisksToProcess falls back to DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING.
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, savepoint.getUuid(), detectionResponse != null ? detectionResponse.getAllocatedLoad() : new HashMap<>(), savepoint.getCreated(),
                        jobRunContext.getAccountInfo(), jobObjectRunListener, fullBackup, fullBackupMode, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                     sourceStorage, targetStorage, prevSavepointUuid, internalSpIdentifier, savepoint, expirationDate, targetInfo, jobRunContext.isNextSavepoint(), crossTapes);
                }
            });
            // The hook runs after the request is built and before the plugin call; it does nothing
            // in this class.
            doBeforeCallPlugin(jobObjectRunContext);
            RunDataCopyRequest request = new RunDataCopyRequest().setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(request);
            if (savepointCorruptionHandlingService.detectBackup(jobObject, runDataCopyResponse, activity)) {
                // run the copy again after a corrupted backup was detected
                runDataCopyResponse = runDataCopyCall(request);
            }
            return doAfterJobResponse(jobObjectRunContext, runDataCopyResponse, savepoint, jobObjectRunListener, fullBackup, fullBackupMode, runJobObjectActionRequest, prevSavepointUuid, internalSpIdentifier, copyDate, isIncrementalWithFullBackups, InventoryTypeService.toVid(targetStorage));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Removes the listed savepoints from the target object with the JOB_LEGACY_RETENTION action,
     * then drops the removed uuids from the savepointsToRemove field so a later pass skips them.
     * It returns early when the object has no target or nothing was reported removed; errors are
     * wrapped in JobRunnerException.
     */
    private void removeSavepoints(SourceObject sourceObject, List<Savepoint> savepointsToRemove) throws JobRunnerException {
        try {
            sourceObject = gr.reattach(sourceObject);
            String targetBoVid = sourceObject.getTargetVid();
            if (targetBoVid == null) {
                return;
            }
            BackupObject targetBo = InventoryUtils.getExisting(gr, targetBoVid);
            RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION).setBo(targetBo).setSpList(savepointsToRemove);
            RemoveSavepointsResponse removeResponse = backupService.removeBackupObjectSavepoints(removeRequest);
            if (removeResponse == null || CollectionUtils.isNullOrEmpty(removeResponse.getRemovedUuids())) {
                return;
            }
            final Collection<String> removedUuids = removeResponse.getRemovedUuids();
            this.savepointsToRemove.removeIf(sp -> removedUuids.contains(sp.getUuid()));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Builds the ExecuteJobRequest for one savepoint: transporter and proxy info for both sides,
     * encryption settings, source metadata, the plugin job fields, and the listeners the plugin
     * reports through. It reattaches entities and walks their relations; createSavepoint calls it
     * inside gr.readAndReturn.
     */
    protected ExecuteJobRequest preparePluginCall(SourceObject sourceObject,
                                                  JobExecution jobExecution,
                                                  DateTime startTime,
                                                  String spUuid,
                                                  Map<Long, LoadDetailsHolder> allocatedLoad,
                                                  DateTime spCreated,
                                                  BasicAccountInfo accountInfo,
                                                  JobObjectRunListener jobObjectRunListener,
                                                  boolean fullBackup,
                                                  JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                  @N Long bandwidthLimit,
                                                  BackupObjectStorage sourceStorage,
                                                  BackupObjectStorage targetStorage,
                                                  String prevSavepointUuid,
                                                  String internalSpIdentifier,
                                                  Savepoint savepoint,
                                                  DateTime expirationDate,
                                                  GetTargetInfoResponse targetInfo,
                                                  boolean nextSavepoint,
                                                  boolean crossTapes) throws Exception { // NOSONAR CCN
        sourceObject = gr.reattach(sourceObject);
        Job job = sourceObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupCopyJobImpl pluginJob = new BackupCopyJobImpl();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupObject targetItem = gr.reattach(targetInfo.getTarget());

        sourceObject = gr.reattach(sourceObject);
        TransporterHost sourceTransporter = getTransporterHost(sourceStorage);
        TransporterHost targetTransporter = getTransporterHost(targetStorage);
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        TransporterHostInfo targetTransporterInfo = PluginDtoHelperService.toPluginType(gr, targetTransporter);
        TransporterHostInfo sourceProxyHostInfo = null;
        // Proxy info is filled in only for a transporter that is not itself a proxy; it is the
        // proxy found through the transporter's deployment info.
        if (!sourceTransporter.getIsProxyTransporter()) {
            TransporterHost sourceProxyTrans = sourceTransporter.getProxyTransporterFromDeploymentInfo(gr);
            sourceProxyHostInfo = PluginDtoHelperService.toPluginType(sourceProxyTrans);
        }
        TransporterHostInfo targetProxyHostInfo = null;
        if (!targetTransporter.getIsProxyTransporter()) {
            TransporterHost targetProxyTrans = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
            targetProxyHostInfo = PluginDtoHelperService.toPluginType(targetProxyTrans);
        }

        JobOptions jobOptions = job.getJobOptions();

        // The disk count is the GENERIC_TASK load allocated to the source transporter, or the
        // default when none was allocated.
        int disksToProcess = getDisksToProcess(allocatedLoad, sourceTransporter.getId());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        final JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
        final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
        final BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobOptions.getEncryptionPasswordId());
        // This call can modify backupEncryptionInfo and replace transitBackupEncryptionInfo, so it
        // has to run before the metadata encryption is chosen: the savepoint's own info when
        // encrypted, else the transit info, copied for metadata.
        prepareBackupEncryptionInfoForPluginCall(job, backupEncryptionInfo, sourceItem, targetItem, sourceTransporter, targetTransporter, savepoint, fullBackup, fullBackupMode, crossTapes);
        BackupEncryptionInfo metadataEncryptionInfo = backupEncryptionInfo.isUseBackupEncryption() ? backupEncryptionInfo : transitBackupEncryptionInfo;
        sourceVmMetadataRequest.setBackupEncryptionInfo(metadataEncryptionInfo == null ? null : metadataEncryptionInfo.copyForMetadata());
        final JobSavepointMetadataListener jobMetadataListener = createSavepointMetadataListener(sourceItem, job);
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        // AIX sources get a sector size of 4096; every other OS gets null.
        Integer sectorSize = getSectorSize(savepoint.getOs());
        // Each plugin call gets a new random job uuid, and the plugin job's start date is the
        // savepoint's creation time, not the run start.
        pluginJob.setUuid(UUID.randomUUID().toString())
                .setName(job.getName())
                .setJobStartDate(spCreated)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceProxyTransporter(sourceProxyHostInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(targetProxyHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVmMetadata(createMetadata(sourceVmMetadataRequest))
                .setSourceBackupDataStorage(getPluginBackupDataStorage(sourceStorage))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(spUuid)
                .setSourceSavepointMetadata(editSourceMetadata(sourceObject, savepoint, job, startTime, expirationDate, job.isUseJobRetention(), sourceVmMetadataRequest.getBackupEncryptionInfo(), jobExecution.getSummary().getScheduleName()))
                .setTargetBackupDataStorage(getPluginBackupDataStorage(targetStorage))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setPreviousTargetSavepointIdentifier(prevSavepointUuid)
                .setInternalSourceIdentifier(internalSpIdentifier)
                .setNextSavepoint(nextSavepoint)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.valueOf(sourceItem.getSourceType().name()))
                .setBackupEncryptionInfo(backupEncryptionInfo.isUseBackupEncryption() ? backupEncryptionInfo : transitBackupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
                .setBlockSize(blockSize)
                .setSectorSize(sectorSize);
        // On the first run of this instance with no target object, the plugin starts without
        // custom state, except for a tape-to-repository recovery; every other case passes the
        // target info's custom state.
        if (runCount == 0 && targetItem == null && !job.isRecoveryTapeBackupToRepository()) {
            pluginJob.setCustomState(null);
        } else {
            pluginJob.setCustomState(targetInfo.getCustomState());
        }

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo);
        PluginEventListener jel = createPluginEventListener(sourceObject, jobExecution, accountInfo, job, sourceItem, sourceTransporter, targetTransporter, sourceStorage, targetStorage);
        JobVolatileObjectListener vol = new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, job, activity);
        // Lock reason for the plugin: BACKUP_COPY_JOB_RUN for backup copy to tape,
        // RECOVERY_BACKUPS_FROM_TAPE for tape-to-repository recovery, and RECOVERY_VMS_FROM_TAPE
        // for every other job.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), job.isBackupCopyToTape() ? LOCK_REASON.BACKUP_COPY_JOB_RUN : (job.isRecoveryTapeBackupToRepository() ? LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LOCK_REASON.RECOVERY_VMS_FROM_TAPE), accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobMetadataListener);
    }

    /**
     * Uses the source object's hypervisor type when a SavepointProcessingIntegration exists for
     * it, otherwise the job's type; the listener is always created for the BACKUP_COPY job type.
     */
    protected JobSavepointMetadataListener createSavepointMetadataListener(BackupObject sourceItem, Job job) {
        CommonConstants.HvType hvType = job.getHvType();
        CommonConstants.HvType sourceHvType = sourceItem == null ? null : sourceItem.getHvType();
        if (sourceHvType != null && integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).exists(sourceHvType)) {
            hvType = sourceHvType;
        }

        return new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, hvType, CommonConstants.JobType.getByValue(Job.TYPE.BACKUP_COPY.toString()));
    }

    /**
     * Sets up encryption for the plugin call in one of three cases. If the source savepoint is
     * encrypted, the copy works from that encryption. Otherwise, if the job enables encryption,
     * the transit info is built or, for cross-tape copies, must already exist. Otherwise, with a
     * target and no cross-tape copy, the transit info mirrors the target's latest full.
     * Transporter compatibility is checked only in the first two cases.
     */
    protected void prepareBackupEncryptionInfoForPluginCall(Job job, BackupEncryptionInfo backupEncryptionInfo, BackupObject sourceItem, BackupObject targetItem, TransporterHost sourceTransporter, TransporterHost targetTransporter, Savepoint savepoint, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception { // NOSONAR CCN
        final JobOptions jobOptions = job.getJobOptions();
        boolean isUsedBackupEncryption = false;
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            // An encrypted source that needs a password cannot be copied: EventBecr002 is raised
            // and the call fails.
            if (backupEncryptionInfo.isNeedPassword()) {
                alarm(new EventBecr002(job, sourceItem, describe(job, null)));
                throw new JobRunnerException("Feature does not support");
            }
            backupEncryptionInfo.setHasEncryptedSource(true);
            // Mode selection: under a SOURCE_ENCRYPTION job a backup id gives
            // SOURCE_RE_ENCRYPTION; under TARGET_ENCRYPTION a backup id gives TARGET_RE_ENCRYPTION
            // and none gives TARGET_ENCRYPTION. Every other case keeps SOURCE_ENCRYPTION.
            JobConstants.BACKUP_ENCRYPTION backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION;
            if (JobOptions.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
                if (backupEncryptionInfo.getBackupId() != null) {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION;
                }
            } else if (JobOptions.BACKUP_ENCRYPTION.TARGET_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
                if (backupEncryptionInfo.getBackupId() != null) {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.TARGET_RE_ENCRYPTION;
                } else {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.TARGET_ENCRYPTION;
                }
            }
            backupEncryptionInfo.setEncryptionMode(backupEncryptionMode);
            isUsedBackupEncryption = true;
        } else if (jobOptions.isUseBackupEncryption()) {
            if (crossTape) {
                // A cross-tape copy reuses the transit info built for the earlier tape and fails
                // when no encrypted transit info exists yet.
                if (transitBackupEncryptionInfo == null || !transitBackupEncryptionInfo.isUseBackupEncryption()) {
                    throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes.error"));
                }
                alerter.info(prefixedBy(job), Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes"));
            } else {
                transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
            }
            isUsedBackupEncryption = true;
        } else if (null != targetItem && !crossTape) {
            // get encryption info of the latest full target savepoint
            final Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
            // With no valid full on the target, the transit info is a new empty
            // BackupEncryptionInfo. It is also reset when the latest full was encrypted but the
            // job's encryption mode is now NONE.
            transitBackupEncryptionInfo = latestFullSavepoint == null ? new BackupEncryptionInfo() : savepointEncryptionOptionsService.getSavepointEncryptionInfo(latestFullSavepoint, null);
            if (transitBackupEncryptionInfo.isUseBackupEncryption() && JobOptions.BACKUP_ENCRYPTION.NONE == jobOptions.getBackupEncryptionMode()) {
                // encryption is turned off in the job options
                transitBackupEncryptionInfo = new BackupEncryptionInfo();
                transitBackupEncryptionInfo.setEncryptionChainState(JobConstants.ENCRYPTION_CHAIN_STATE.ENCRYPTION_DISABLED);
            }
        }

        if (isUsedBackupEncryption) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
    }

    /**
     * Builds the transit info. An ACTIVE full gets new info from the job password, marked
     * PASSWORD_CHANGED if the target's latest full used another password. A synthetic full gets
     * new info when there is no target or no full; with no transit info yet it takes the latest
     * full's info with its backup id cleared, and otherwise keeps the existing one. An incremental
     * gets new info without a target, else the existing or latest-full info. Errors are logged and
     * rethrown wrapped in Exception.
     */
    protected BackupEncryptionInfo buildTransitBackupEncryptionInfo(JobOptions jobOptions, BackupObject targetItem, BackupEncryptionInfo transitBackupEncryptionInfo, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) throws Exception { // NOSONAR CCN
        try {
            if (fullBackup) {
                if (FULL_BACKUP_MODE.ACTIVE.equals(fullBackupMode)) {
                    transitBackupEncryptionInfo = createValidatedSavepointEncryptionInfo(jobOptions);
                    // compare with the password of the latest full target savepoint
                    if (null != targetItem && JobOptions.BACKUP_ENCRYPTION.NONE != jobOptions.getBackupEncryptionMode()) {
                        Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
                        if (latestFullSavepoint != null && !savepointEncryptionOptionsService.isMatchedPasswordSavepoint(latestFullSavepoint, jobOptions.getEncryptionPasswordId())) {
                            transitBackupEncryptionInfo.setEncryptionChainState(JobConstants.ENCRYPTION_CHAIN_STATE.PASSWORD_CHANGED);
                        }
                    }
                } else {
                    if (targetItem == null) { // first full backup
                        transitBackupEncryptionInfo = createValidatedSavepointEncryptionInfo(jobOptions);
                    } else if (transitBackupEncryptionInfo == null) {  // copy full
                        // get target item latest full savepoint encrypted info
                        Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
                        if (latestFullSavepoint == null) {
                            transitBackupEncryptionInfo = createValidatedSavepointEncryptionInfo(jobOptions);
                        } else {
                            transitBackupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(latestFullSavepoint, null);
                            // The latest full's info is completed with KMS data by the encryption
                            // options service when its KMS key info is empty.
                            if (EncryptionUtils.isEmptyKmsKeyInfo(transitBackupEncryptionInfo)) {
                                savepointEncryptionOptionsService.updateSavepointEncryptedKmsInfo(transitBackupEncryptionInfo);
                            }
                            // Clearing the backup id and the encrypted-source flag makes the
                            // plugin encrypt plain source data with the target full's key instead
                            // of treating the source as encrypted.
                            transitBackupEncryptionInfo.setBackupId(null);
                            transitBackupEncryptionInfo.setHasEncryptedSource(false);
                        }
                    }
                }
            } else { // incr
                if (targetItem == null) { // no target item yet
                    transitBackupEncryptionInfo = createValidatedSavepointEncryptionInfo(jobOptions);
                }

                if (transitBackupEncryptionInfo == null) { // copy incr
                    // targetItem is never null here: with no target, the branch above either sets
                    // a non-null info or throws. An incremental copy onto a target without any
                    // valid full fails with a message.
                    Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
                    if (latestFullSavepoint == null) {
                        throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.no.target.full"));
                    }
                    transitBackupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(latestFullSavepoint, null);
                    // use latest full savepoint encryption info to encrypt incr savepoint data on target
                    transitBackupEncryptionInfo.setBackupId(null);
                    transitBackupEncryptionInfo.setHasEncryptedSource(false);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            throw new Exception(t);
        }

        // The mode follows the job's SOURCE or TARGET setting; any other job mode leaves the mode
        // already in the info unchanged.
        if (JobOptions.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
            transitBackupEncryptionInfo.setEncryptionMode(JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION);
        } else if (JobOptions.BACKUP_ENCRYPTION.TARGET_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
            transitBackupEncryptionInfo.setEncryptionMode(JobConstants.BACKUP_ENCRYPTION.TARGET_ENCRYPTION);
        }

        return transitBackupEncryptionInfo;
    }

    private BackupEncryptionInfo createValidatedSavepointEncryptionInfo(JobOptions jobOptions) throws JobRunnerException {
        // Turns a null result from the encryption options service into a JobRunnerException
        // instead of returning null.
        final BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        if (encryptionInfo == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.create.failed"));
        }
        return encryptionInfo;
    }

    private PluginEventListener createPluginEventListener(SourceObject jobObject, JobExecution jobExecution, BasicAccountInfo accountInfo, Job job, BackupObject sourceItem, TransporterHost sourceTransporter, TransporterHost targetTransporter, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage) {
        // Chooses the plugin event listener by the source object's hypervisor type: NAS and
        // OFFICE365 get their own listeners, every other type gets VmwareJobPluginEventListener;
        // the last two take null for one constructor argument.
        PluginEventListener jel;
        if (sourceItem.getHvType() == CommonConstants.HvType.NAS) {
            jel = new NasJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        } else if (sourceItem.getHvType() == CommonConstants.HvType.OFFICE365){
            jel = new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        } else {
            jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        }
        return jel;
    }

    /**
     * Builds the copy's edited source metadata. With an expiration date the policy is
     * PROTECT_UNTIL. Without one, a repository-to-tape copy in FOREVER retention gets
     * KEEP_FOREVER, and a source savepoint already marked KEEP_FOREVER keeps that policy in a
     * tape-to-repository recovery. Otherwise no protected policy is set on the request here.
     */
    private byte[] editSourceMetadata(SourceObject sourceObject, Savepoint savepoint, Job job, DateTime copyDate, DateTime expirationDate, Boolean useJobRetention, BackupEncryptionInfo backupEncryptionInfo, String jobScheduleName) {
        final EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint)
                .setSourceObject(sourceObject)
                .setJobUuid(job.getUuid())
                .setJobName(job.getName())
                .setJobScheduleName(jobScheduleName)
                .setCopied(copyDate)
                .setExpired(expirationDate)
                .setUseJobRetention(useJobRetention);
        if (backupEncryptionInfo != null) {
            request.setBackupEncryptionInfo(backupEncryptionInfo);
        }
        if (expirationDate != null) {
            request.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        } else {
            final JobOptions jobOptions = job.getJobOptions();
            if (job.isBackupCopyRepositoryToTape() &&
                SAVEPOINT_RETENTION_MODE.FOREVER.equals(jobOptions.getSavepointRetentionMode())) {
                request.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
            }
            if (Savepoint.PROTECTED_POLICY.KEEP_FOREVER.equals(savepoint.getProtectedPolicy()) && job.isRecoveryTapeBackupToRepository()) {
                request.setProtectedPolicy(savepoint.getProtectedPolicy());
            }
        }
        return savepointService.editSavepointMetadata(request);
    }

    /**
     * Returns the pair (source savepoints to copy, target savepoints to delete). An EXACT run, or
     * a run that stamps expiration dates, matches source and target by creation time and keeps
     * matched, last, dependent, immutable and unexpired target savepoints. Otherwise the RULESET
     * path merges new source savepoints into the target history and keeps what determineSurvivors
     * returns. Both paths log the decision.
     */
    protected Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
                                                                               boolean fullBackup, JobObjectRunContext jobObjectRunContext,
                                                                               RunJobObjectActionRequest request) throws Exception { // NOSONAR CCN
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        BackupObject sourceItem = getSourceBo(jobObject);
        BackupObject targetItem = getTargetBo(jobObject);
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        boolean hasCustomRetentionSetting = jobRunContext.hasCustomRetentionSetting();
        boolean hasMaxSavepointCount = hasMaxSavepointCount(jobRunContext);
        boolean isCopyOneLatestOnly = jobRunContext.isCopyOneLatestOnly();
        SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavepointCount);
        boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
        boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavepointCount);
        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        JobConstants.FULL_BACKUP_MODE fullBackupMode = backupModeResponse.getFullBackupMode();
        List<Savepoint> spToAdd = new ArrayList<>();
        List<Savepoint> spToRemove = new ArrayList<>();
        StringBuilder logBuilder = new StringBuilder();

        if (!job.getScheduleRetention() && !isJobRunCreateSavepointWithExpirationDate) {
            // legacy retention
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.rtn.mode", savepointRetentionMode));
        } else {
            // schedule retention or job run with custom retention
            String retentionApproachStr = job.getScheduleRetention() ?
                    Lang.get("services.jobrunner.jo.action.backup.sp.schedule.retention.approach") :
                    Lang.get("services.jobrunner.jo.action.backup.sp.legacy.retention.approach");
            String retentionType = jobRunContext.getCustomKeepSavepointType() != null ? RenderingUtils.renderKeepSavepointType(jobRunContext.getCustomKeepSavepointType()) : "";
            String jobRunOptionStr = isRunJobWithMaintainExactMode ?
                    Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.maintain.exact") :
                    Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.custom.retention", jobRunContext.getCustomKeepSavepointCount(), retentionType);
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.rtn.info", retentionApproachStr, jobRunOptionStr));
        }

        // Only savepoints the savepoint service returns as valid for backup copy are considered;
        // the log line in the exact path still lists every savepoint of the source object.
        List<Savepoint> sourceSavepoints = savepointService.getValidSavepointsForBackupCopy(sourceItem);

        if (isRunJobWithMaintainExactMode || isJobRunCreateSavepointWithExpirationDate) {
            // exact mode OR customKeepOption and createSavepointWithExpiredDate
            List<Savepoint> targetSpList = targetItem == null ? new ArrayList<>(5) : new ArrayList<>(targetItem.getSavepoints());
            // Source and target savepoints are matched only by creation time; two target
            // savepoints with the same time collapse into one map entry.
            Map<DateTime, Savepoint> targetSpMap = new HashMap<>(targetSpList.size());
            for (Savepoint sp : targetSpList) {
                targetSpMap.put(sp.getCreated(), sp);
            }
            List<DateTime> candidates = new ArrayList<>(targetSpMap.keySet());
            Collections.sort(candidates);
            Set<DateTime> survivedSet = new HashSet<>();
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
                    CollectionUtils.toString(sourceItem.getSavepoints().stream().map(Savepoint::toString2).collect(Collectors.toList())),
                    CollectionUtils.toString(targetSpMap.values().stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            Savepoint lastSourceSavepoint = sourceItem.getLastSavepoint();
            Savepoint lastTargetSavepoint = targetItem != null ? targetItem.getLastSavepoint() : null;
            for (Savepoint sp : sourceSavepoints) {
                final long spTimestamp = sp.getCreated().getMillis();
                boolean exists = false;
                for (Savepoint spTarget : targetSpList) {
                    // Compares milliseconds rather than DateTime objects, so equal instants in
                    // different time zones still match.
                    if (spTarget.getCreated().getMillis() != spTimestamp) {
                        continue;
                    }
                    exists = true;
                    // In the incremental-with-full layout a matched savepoint keeps its whole
                    // chain alive through keepSavepointChain; otherwise only that one savepoint
                    // survives.
                    if (isIncrementalWithFullBackups) {
                        savepointService.keepSavepointChain(spTarget.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(spTarget.getCreated());
                    }
                    break;
                }
                // With schedule retention, outside EXACT mode, only source savepoints newer than
                // the last target savepoint are added, through getDependSavepointChain. For
                // example, with the last target at t5, a missing t4 is ignored and a missing t6 is
                // evaluated. The spToAdd.contains check skips savepoints already queued by an
                // earlier chain.
                if (job.getScheduleRetention()) {
                    DateTime lastTargetSp = lastTargetSavepoint != null ? lastTargetSavepoint.getCreated() : null;
                    boolean isAfterLatestTargetSP;
                    if (isRunJobWithMaintainExactMode || lastTargetSp == null) {
                        isAfterLatestTargetSP = true;
                    } else {
                        // only savepoints newer than the last target savepoint
                        isAfterLatestTargetSP = lastTargetSavepoint != null && sp.getCreated().isAfter(lastTargetSavepoint.getCreated());
                    }
                    if (!exists && !spToAdd.contains(sp) && isAfterLatestTargetSP) {
                        try {
                            List<Savepoint> savepointList = getDependSavepointChain(isRunJobWithMaintainExactMode, isIncrementalWithFullBackups, jobRunContext, sp, targetSpMap.keySet(), spToAdd, lastSourceSavepoint.getCreated(), lastTargetSp);
                            if (!savepointList.isEmpty()) {
                                spToAdd.addAll(savepointList);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                } else {
                    // Without schedule retention, every source savepoint that is missing on the
                    // target is added, with no expiry check.
                    if (!exists) {
                        spToAdd.add(sp);
                    }
                }
            }
            if (targetItem != null) {
                // The last target savepoint survives when nothing to add is newer than it. This
                // step is skipped in EXACT mode, where it survives only if another rule keeps it.
                if (lastTargetSavepoint != null && shouldKeepLastSavepoint(spToAdd, lastTargetSavepoint)) {
                    if (!isRunJobWithMaintainExactMode) {
                        if (isIncrementalWithFullBackups) {
                            savepointService.keepSavepointChain(lastTargetSavepoint.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                        } else {
                            survivedSet.add(lastTargetSavepoint.getCreated());
                        }
                    }
                }
                // Target savepoints that other savepoints depend on are always kept, with their
                // chain in the incremental-with-full layout.
                List<DateTime> dependantSavepoints = savepointService.getDependantSavepoints(targetItem);
                for (DateTime dependantSavepoint : dependantSavepoints) {
                    if (isIncrementalWithFullBackups) {
                        savepointService.keepSavepointChain(dependantSavepoint, targetSpMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(dependantSavepoint);
                    }
                }
                BackupRepository br = targetItem.getRepository();
                // On repositories that support immutable object locks, savepoints still immutable
                // at repository time survive. Repository time is fetched once, and only when some
                // savepoint has an immutable expiry.
                boolean supportImmutableLock = br != null && br.isImmutableObjectLockSupported();
                if (supportImmutableLock) {
                    DateTime repositoryTime = null;
                    for (Savepoint sp : targetSpList) {
                        if (sp.getImmutableExpired() == null) {
                            continue;
                        }
                        if (repositoryTime == null) {
                            repositoryTime = backupRepositoryService.getRepositoryTime(br);
                        }
                        if (savepointService.isImmutableSavepoint(sp, repositoryTime)) {
                            if (isIncrementalWithFullBackups) {
                                savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                            } else {
                                survivedSet.add(sp.getCreated());
                            }
                        }
                    }
                }

                // Outside EXACT mode, target savepoints whose expiration date lies after the job
                // start survive as well; those without an expiration date are not kept by this
                // rule.
                if (isJobRunCreateSavepointWithExpirationDate && !isRunJobWithMaintainExactMode) {
                    for (Savepoint sp : targetSpList) {
                        if (sp.getExpirationDate() != null && !survivedSet.contains(sp.getCreated())
                                && sp.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis())) {
                            if (isIncrementalWithFullBackups) {
                                savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                            } else {
                                survivedSet.add(sp.getCreated());
                            }
                        }
                    }
                }

                // Every target savepoint not in the survivor set is removed. With no target
                // object, the remove list stays empty.
                spToRemove = new ArrayList<>();
                for (Savepoint sp : targetSpList) {
                    if (!survivedSet.contains(sp.getCreated())) {
                        spToRemove.add(sp);
                    }
                }
            }
        } else {
            // This path only supports RULESET; any other mode, including a null one, fails with
            // FeatureNotSupportedException.
            if (!isRuleSet(savepointRetentionMode)) {
                throw new FeatureNotSupportedException("unknown savepoint retention mode");
            }

            // timestampSavepointMap is the combined history, all target savepoints plus the new
            // source ones, that determineSurvivors judges; the target-only map tells new
            // savepoints apart from existing ones.
            Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(sourceSavepoints.size());
            Map<DateTime, Savepoint> targetTimestampSavepointMap = targetItem == null ? Collections.emptyMap() : new HashMap<>(targetItem.getSavepoints().size());

            if (targetItem != null) {
                for (Savepoint sp : targetItem.getSavepoints()) {
                    timestampSavepointMap.put(sp.getCreated(), sp);
                    targetTimestampSavepointMap.put(sp.getCreated(), sp);
                }
            }

            String srcAndTargetInfo = Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info"
                    , CollectionUtils.toString(sourceSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList()))
                    , CollectionUtils.toString(targetTimestampSavepointMap.values().stream().map(Savepoint::toString2).collect(Collectors.toList())));

            logBuilder.append(srcAndTargetInfo);
            if (isIncrementalWithFullBackups && isCopyOneLatestOnly) {
                // copy only the latest source savepoint, as a full one
                Savepoint latestSavePoint = CollectionUtils.isNotNullAndNotEmpty(sourceSavepoints) ?
                        Collections.max(sourceSavepoints, Comparator.comparing(Savepoint::getCreated)) : null;
                if (latestSavePoint != null) {
                    // The latest source savepoint is changed in memory to a FULL with job
                    // retention and no expiry or immutable expiry. It replaces any target entry
                    // with the same time, so it is judged as a new full copy.
                    latestSavePoint.setType(Savepoint.TYPE.FULL);
                    latestSavePoint.setExpirationDate(null).setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                    latestSavePoint.setImmutableExpired(null);
                    timestampSavepointMap.put(latestSavePoint.getCreated(), latestSavePoint);
                }
            } else {
                for (Savepoint sp : sourceSavepoints) {
                    if (!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        // Each source savepoint missing on the target is prepared for judging: in
                        // the incremental-with-full layout its type follows the run's backup mode
                        // unless its encrypted type is kept, and its expiration and immutable
                        // expiry are cleared in favour of job retention.
                        boolean shouldKeepEncryptedSavepointType = shouldKeepEncryptedSavepointType(sourceItem, job,
                                sp, fullBackup, fullBackupMode);
                            if (isIncrementalWithFullBackups && !shouldKeepEncryptedSavepointType) {
                            // new savepoint type follows the backup mode
                            sp.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
                        }
                        sp.setExpirationDate(null).setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                        sp.setImmutableExpired(null);
                        timestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
            }

            JobOptions jobOptions = job.getJobOptions();

            DetermineSurvivorsResponse response = savepointService.determineSurvivors(new DetermineSurvivorsRequest().
                    setCandidates(timestampSavepointMap).
                    setHasIncrementalSavepointType(isIncrementalWithFullBackups).
                    setMaxSavepointCount(jobOptions.getMaxSavepointCount()).
                    setKeepDayCount(jobOptions.getKeepDayCount()).
                    setKeepMonthCount(jobOptions.getKeepMonthCount()).
                    setKeepWeekCount(jobOptions.getKeepWeekCount()).
                    setKeepYearCount(jobOptions.getKeepYearCount()).
                    setKeepImmutableCount(jobOptions.getKeepImmutableCount()).
                    setTargetItem(targetItem));

            // Survivors are creation times, so membership here is checked by timestamp, just as on
            // the target side.
            Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());

            // only the first new savepoint stays full, the following new ones become incremental
            if (isIncrementalWithFullBackups && fullBackup) {
                // i counts new survivors; every new savepoint visited after the first survivor
                // becomes INCREMENTAL. For example, new t4, t5 and t6 that all survive: t4 stays
                // FULL and t5, t6 become INCREMENTAL, with i ending at 3. If t4 did not survive,
                // t5 would stay FULL instead.
                int i = 0;
                for (Savepoint sp : sourceSavepoints) {
                    if (!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        if (i > 0) {
                            sp.setType(Savepoint.TYPE.INCREMENTAL);
                        }
                        if (survivedSet.contains(sp.getCreated())) {
                            i++;
                        }
                    }
                }
                //More then one full backup that should be copied. Set all but one as incremental.
                if (i > 1) {
                    // Survivors are recalculated with the same options, because the changed types
                    // can change which chain members survive.
                    response = savepointService.determineSurvivors(new DetermineSurvivorsRequest().
                            setCandidates(timestampSavepointMap).
                            setHasIncrementalSavepointType(isIncrementalWithFullBackups).
                            setMaxSavepointCount(jobOptions.getMaxSavepointCount()).
                            setKeepDayCount(jobOptions.getKeepDayCount()).
                            setKeepMonthCount(jobOptions.getKeepMonthCount()).
                            setKeepWeekCount(jobOptions.getKeepWeekCount()).
                            setKeepYearCount(jobOptions.getKeepYearCount()).
                            setKeepImmutableCount(jobOptions.getKeepImmutableCount()).
                            setTargetItem(targetItem));

                    survivedSet = new HashSet<>(response.getSurvivors());
                }
            }

            // Only new savepoints, those that survive and are not already on the target, are
            // queued for copying.
            for (Savepoint sp : sourceSavepoints) {
                if (survivedSet.contains(sp.getCreated()) && !targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                    spToAdd.add(sp);
                }
            }

            if (targetItem != null) {
                // check if last target savepoint should be kept based on new savepoints history
                Savepoint lastTargetSavepoint = targetItem.getLastSavepoint();
                // The last target savepoint survives when no queued savepoint is newer; in the
                // incremental-with-full layout its chain is kept too.
                if (lastTargetSavepoint != null && shouldKeepLastSavepoint(spToAdd, lastTargetSavepoint)) {
                    if (isIncrementalWithFullBackups) {
                        List<DateTime> candidates = new ArrayList<>(targetTimestampSavepointMap.keySet());
                        Collections.sort(candidates);
                        savepointService.keepSavepointChain(lastTargetSavepoint.getCreated(), targetTimestampSavepointMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(lastTargetSavepoint.getCreated());
                    }
                }

                // collect other savepoints to remove
                spToRemove = new ArrayList<>();
                for (Savepoint sp : targetItem.getSavepoints()) {
                    if (!survivedSet.contains(sp.getCreated())) {
                        spToRemove.add(sp);
                    }
                }
            }
        }

        // Sorted by Savepoint's natural ordering; run and willCopyOldestSavepointToTargetBo take
        // the first element as the oldest savepoint to copy.
        Collections.sort(spToAdd);
        // With schedule retention the remove list is logged only when it is non-empty; legacy
        // retention always logs both lists.
        if (job.getScheduleRetention()) {
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
                    CollectionUtils.toString(spToAdd.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            if (!spToRemove.isEmpty()) {
                logBuilder.append(", ");
                logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.remove.info",
                        CollectionUtils.toString(spToRemove.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            }
        } else {
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
                    CollectionUtils.toString(spToAdd.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.remove.info",
                    CollectionUtils.toString(spToRemove.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
        }
        alerter.info(prefixedBy(job), logBuilder.toString());
        return new ImmutablePair<>(spToAdd, spToRemove);
    }

    /**
     * True when no savepoint to add is newer than the last one. For example, adding [t2, t4] with
     * the last at t5 gives true, and adding [t6] gives false.
     */
    private boolean shouldKeepLastSavepoint(List<Savepoint> spToAdd, Savepoint lastSavepoint) {
        boolean keep = true;
        for (Savepoint sp : spToAdd) {
            if (sp.getCreated().isAfter(lastSavepoint.getCreated())) {
                keep = false;
                break;
            }
        }
        return keep;
    }

    /**
     * Requires both storages to be BackupRepository instances, because they are cast without a
     * check. It is true only for an incremental-with-full target, the same data storage type on
     * both sides, and EXACT retention.
     */
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage, JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        BackupRepository sourceRepository = (BackupRepository) sourceStorage;
        BackupRepository targetRepository = (BackupRepository) targetStorage;
        return isTargetIncrementalWithFullBackups &&
                sourceRepository.getDataStorageType() == targetRepository.getDataStorageType() &&
                SAVEPOINT_RETENTION_MODE.EXACT.equals(savepointRetentionMode);
    }

    protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
        // Any non-repository storage, such as a tape cartridge, and any other repository layout
        // give false.
        return targetStorageType instanceof BackupRepository &&
                ((BackupRepository) targetStorageType).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
    }

    /**
     * Hook for the post-copy step; here it only runs retention removal.
     */
    protected void doAfterCopySavepoints(RunJobObjectActionRequest request) {
        removeSavepoints(request);
    }

    /**
     * Skips removal altogether when the time counter service reports a system time change.
     * Otherwise it protects chain dependencies and removes the remaining savepoints. Errors are
     * only logged, so a removal failure never fails the run.
     */
    private void removeSavepoints(RunJobObjectActionRequest request) {
        try {
            SourceObject sourceObject = request.getContext().getSourceObject();
            boolean isSavepointRemovalSuspended = timeCounterService.systemTimeChanged();
            if (isSavepointRemovalSuspended) {
                return;
            }

            filterSavepointsToRemoveAfterCopy(savepointsToRemove, sourceObject);
            if (CollectionUtils.isNullOrEmpty(savepointsToRemove)) {
                return;
            }

            removeSavepoints(sourceObject, savepointsToRemove);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of the post-run step, compared with 100 for the main run.
        return 2;
    }

    @Override
    protected CreateSavepointMetadataRequest createSourceVmMetadataRequest(JobExecution jobExecution, DateTime jobStart, Identifiable sourceItem) {
        jobExecution = gr.reattach(jobExecution);
        Job job = jobExecution.getJob();
        CreateSavepointMetadataRequest sourceVmMetadataRequest = new CreateSavepointMetadataRequest(sourceItem)
                .setJobUuid(job.getUuid())
                .setJobName(job.getName())
                .setUseJobRetention(job.isUseJobRetention())
                .setJobScheduleName(jobExecution.getSummary().getScheduleName());
        if (jobExecution.getCustomKeepSavepointCount() != null && !job.isUseJobRetention()) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(jobStart, jobExecution.getCustomKeepSavepointType(), jobExecution.getCustomKeepSavepointCount());
            sourceVmMetadataRequest
                    .setExpired(expired)
                    .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        }
        return sourceVmMetadataRequest;
    }

    protected void assertSupportedJob(final Job job) throws JobRunnerException {
        // Only BACKUP_COPY jobs are accepted, and a tape target is rejected even for them.
        assertSupportedJob(job, CollectionUtils.set(Job.TYPE.BACKUP_COPY));
        if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    protected BackupObject getSourceBo(SourceObject jobObject) {
        // Resolves the source object with getExisting, unlike getTargetBo; callers of getTargetBo
        // check its result for null.
        return InventoryUtils.getExisting(gr, jobObject.getSourceVid());
    }

    protected BackupObject getTargetBo(SourceObject jobObject) {
        // Returns null when the job object has no target backup object yet.
        return InventoryUtils.get(gr, jobObject.getTargetVid());
    }

    /**
     * Converts a repository directly. A tape cartridge goes through the integration of the device
     * it is assigned to, and any other storage type is rejected.
     */
    protected PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(gr, backupObjectStorage, false);
        } else if (backupObjectStorage instanceof TapeCartridge tapeCartridge) {
            final TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            TapeDeviceJobServiceIntegration tapeDeviceJobServiceIntegration = tapeService.getTapeDeviceJobServiceIntegration(tapeDevice);
            return tapeDeviceJobServiceIntegration.getPluginBackupDataStorage(tapeCartridge);
        } else {
            throw new FeatureNotSupportedException("Backup object storage unsupported");
        }
    }

    protected TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
        // A repository gives its own transporter, a tape cartridge the transporter assigned to its
        // device, and anything else fails.
        if (backupObjectStorage instanceof BackupRepository) {
            return ((BackupRepository) backupObjectStorage).getTransporterHost();
        } else if (backupObjectStorage instanceof TapeCartridge tapeCartridge) {
            final TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeDevice.getAssignedTransporter();
        } else {
            throw new FeatureNotSupportedException("Storage is invalid");
        }
    }

    /**
     * For a federated source, the source storage is the member holding this savepoint rather than
     * the object's repository. For a federated target, the target storage is the member selected
     * for this savepoint.
     */
    private Pair<BackupObjectStorage, BackupObjectStorage> getSourceAndTargetStorage(JobObjectRunContext jobObjectRunContext, Savepoint sourceSavepoint) throws Throwable {
        BackupObjectStorage sourceStorage;
        FederatedBackupCopyState federatedBackupCopyState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
        if (federatedBackupCopyState != null && federatedBackupCopyState.isSourceFederatedRepository()) {
            sourceStorage = getSourceStorage(sourceSavepoint);
        } else {
            sourceStorage = getSourceStorage(jobObjectRunContext);
        }

        BackupObjectStorage targetStorage;
        if (federatedBackupCopyState != null && federatedBackupCopyState.isTargetFederatedRepository()) {
            targetStorage = federatedBackupCopyState.getTargetRepository();
        } else {
            targetStorage = getTargetStorage(jobObjectRunContext);
        }
        return new ImmutablePair<>(sourceStorage, targetStorage);

    }

    protected BackupObjectStorage getSourceStorage(Savepoint savepoint) {
        // Resolves the concrete repository member that stores the savepoint, via its
        // actualRepositoryId.
        return gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
    }

    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return gr.reattach(sourceItem.getRepository());
    }

    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        return InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
    }

    /**
     * Hook called before each copy for tape targets and tape recoveries; here it always succeeds.
     */
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Does nothing and returns SKIPPED for copies that do not involve a federated repository. Jobs
     * that are not tape-related get transporter load and bandwidth reassigned first. An
     * isFiJobRepository target then gets space reserved for the run, sized from the state's
     * required space. The reservation is released after the copy.
     */
    private RunJobObjectActionResponse doBeforeCreateSavepointForFederatedRepository(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
        if (!request.getContext().isBackupCopyFromOrToFederatedRepository()) {
            return RunJobObjectActionResponse.skipped();
        }
        final SourceObject sourceObject = request.getContext().getSourceObject();
        final FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);

        if (!request.getContext().getJob().isTapeBackupRelated()) {
            RunJobObjectActionResponse doTransporterLoadResponse = doTransporterLoadForFederatedRepository(request, backupCopyState, sourceObject, savepoint);
            if (!doTransporterLoadResponse.isOkOrSkipped()) {
                return doTransporterLoadResponse;
            }
        }

        if (backupCopyState.isTargetFederatedRepository() && backupCopyState.getFederatedRepository().isFiJobRepository()) {
            final Job job = request.getContext().getJob();
            backupCopyState.setSpaceReservation(federatedRepositorySpaceUsageStatisticService.reserveSpaceForJobRun(
                    backupCopyState.getFederatedRepository().getId(), job.getName(),
                    job, getSourceBo(sourceObject), backupCopyState.getTargetRepository(),
                    backupCopyState.getSpaceRequired()));
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Releases the space reserved for the savepoint just copied; SKIPPED when not federated or no
     * state exists.
     */
    private RunJobObjectActionResponse doAfterCreateSavepointForFederatedRepository(RunJobObjectActionRequest request) {
        if (!request.getContext().isBackupCopyFromOrToFederatedRepository()) {
            return RunJobObjectActionResponse.skipped();
        }
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        if (backupCopyState == null) {
            return RunJobObjectActionResponse.skipped();
        }

        backupCopyState.releaseSpaceReservation();
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Hook called right before the plugin call; does nothing in this class.
     */
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable { }

    /**
     * Turns the plugin result into the action response. An OK or STOPPED result has its target
     * analysed. EXACT runs pass the savepoint's immutable expiry; other runs pass the
     * keep-immutable count in minutes. The Office 365 originalId backfill runs for every result.
     */
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext,
                                                            RunDataCopyResponse runDataCopyResponse,
                                                            Savepoint savepoint,
                                                            JobObjectRunListener jobObjectRunListener,
                                                            boolean fullBackup,
                                                            JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                            RunJobObjectActionRequest runJobObjectActionRequest,
                                                            String prevSpUuid,
                                                            String internalSpIdentifier,
                                                            DateTime copyDate,
                                                            boolean isIncrementalWithFullBackups,
                                                            String targetStorageVid) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        if (response.isOk() || response.isStopped()) {
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
            Job job = gr.reattach(jobRunContext.getJob());
            dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse,
                    jobObjectRunContext.getSourceObject(),
                    jobObjectRunContext.getSrcInfo(),
                    response.isStopped(),
                    savepoint.getDescription(),
                    copyDate,
                    jobObjectRunContext.getJobExecutionStep(),
                    (BackupCopyJobImpl) getLastPluginJob(),
                    jobExecution.getSummary().getScheduleName(),
                    isRunJobWithMaintainExactMode ? null : getKeepImmutableSavepointCountInMinutes(jobRunContext),
                    isRunJobWithMaintainExactMode ? savepoint.getImmutableExpired() : null,
                    targetStorageVid,
                    jobObjectRunListener);
        }
        try {
            // Backfill errors are logged at debug level only, so they never change the copy's
            // response.
            backfillOriginalIdForO365IfMissing(jobObjectRunContext, savepoint);
        } catch (Throwable t) {
            alerter.debug("O365 originalId backfill skipped: {0}", t.getMessage());
        }
        return response;
    }

    /**
     * Copies originalId from the source savepoint to the latest target savepoint
     * if the target lacks it. Multiple executions are harmless: updates only when
     * target originalId is empty and source originalId is not empty.
     */
    private void backfillOriginalIdForO365IfMissing(JobObjectRunContext ctx, Savepoint srcSp) {
        if (srcSp == null) {
            return;
        }
        final SourceObject so = gr.reattach(ctx.getSourceObject());
        final BackupObject targetBo = getTargetBo(so);
        if (targetBo == null) {
            return;
        }
        // Takes the newest savepoint of the target object by created time, rather than matching
        // srcSp directly.
        final Savepoint targetSp = gr.getSingleByAttribute(Savepoint.class,
            Restriction.desc("created").max(1),
            "backupObjectSavepointId", targetBo.getId());
        if (targetSp == null) {
            return;
        }
        final String tgtOrig = targetSp.getOriginalId();
        final String srcOrig = srcSp.getOriginalId();
        // Blank values count as missing. For example, a target originalId of spaces and a source
        // originalId of "abc" set the target to "abc"; a target that already has a value is left
        // alone.
        if ((tgtOrig == null || tgtOrig.trim().isEmpty())
            && srcOrig != null && !srcOrig.trim().isEmpty()) {
            targetSp.setOriginalId(srcOrig);
            gr.save(targetSp);
            alerter.info("O365 backfill: set originalId for target savepoint {0} -> {1}",
                targetSp.getUuid(), srcOrig);
        }
    }

    protected boolean isExactly(SAVEPOINT_RETENTION_MODE mode){
        // A null mode gives false, as in isRuleSet.
        return SAVEPOINT_RETENTION_MODE.EXACT.equals(mode);
    }

    protected boolean isRuleSet(SAVEPOINT_RETENTION_MODE mode){
        return  SAVEPOINT_RETENTION_MODE.RULESET.equals(mode);
    }

    protected TapeDeviceJobServiceIntegration getTapeDeviceIntegration(TapeCartridge cartridge) throws TapeServiceException {
        // Resolves the tape device the cartridge is assigned to, then that device's job service
        // integration.
        return tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge));
    }

    /**
     * Hook that could replace or reset the target before a copy; here it returns the job object
     * unchanged and ignores crossTapes.
     */
    protected SourceObject getAndResetTargetBo(SourceObject jobObject, boolean crossTapes) throws JobRunnerException {
        return jobObject;
    }

    /**
     * Reads the GENERIC_TASK load allocated to the transporter. For example, an entry giving 3
     * returns 3, while a missing entry logs the whole map and returns 1
     * (DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING).
     */
    private int getDisksToProcess(Map<Long, LoadDetailsHolder> allocatedLoad, long transporterId) {
        final LoadDetailsHolder loadDetailsHolder = allocatedLoad.get(transporterId);
        if (loadDetailsHolder == null) {
            alerter.l7error("services.jobrunner.jo.action.backup.sp.no.allocated.load", transporterId, new SerializationUtils.PrettyPrintingMap(allocatedLoad).toString());
            return DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING;
        }
        return loadDetailsHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
    }

    /**
     * With schedule retention, repository-to-repository and to-tape jobs get RULESET when copying
     * one latest or with a max count. With a custom run setting they get null. Otherwise they get
     * the job's mode, defaulting to EXACT for repositories and FOREVER for tape. All other cases
     * return the job's mode as is, possibly null.
     */
    protected SAVEPOINT_RETENTION_MODE getSavepointRetentionMode(Job job, boolean hasCustomSavepointRetentionSetting, boolean isCopyOneLatestOnly, boolean hasMaxSavePointCount) {
        if (job.getScheduleRetention()) {
            if (job.isBackupCopyRepositoryToRepository()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) {
                    return SAVEPOINT_RETENTION_MODE.RULESET;
                } else {
                    if (hasCustomSavepointRetentionSetting) {
                        return null;
                    } else {
                        return job.getJobOptions().getSavepointRetentionMode() != null ? job.getJobOptions().getSavepointRetentionMode() :
                                SAVEPOINT_RETENTION_MODE.EXACT;
                    }
                }
            } else if (job.isBackupCopyToTape()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) {
                    return SAVEPOINT_RETENTION_MODE.RULESET;
                } else {
                    if (hasCustomSavepointRetentionSetting) {
                        return null;
                    } else {
                        return job.getJobOptions().getSavepointRetentionMode() != null ? job.getJobOptions().getSavepointRetentionMode() :
                                SAVEPOINT_RETENTION_MODE.FOREVER;
                    }
                }
            } else {
                return job.getJobOptions().getSavepointRetentionMode();
            }
        } else {
            return job.getJobOptions().getSavepointRetentionMode();
        }
    }

    /**
     * True for jobs with schedule retention, and for jobs without it when the run has custom
     * retention, but never when copying one latest or with a max count. For example, schedule
     * retention with a max count of 5 gives false.
     */
    public boolean isJobRunCreateSavepointWithExpirationDate(Job job, boolean hasCustomSavepointRetentionSetting, boolean isCopyOneLatestOnly, boolean hasMaxSavePointCount) {
        boolean jobWithScheduleRetention = job.getScheduleRetention();
        boolean oldJobHasCustomRetention = !jobWithScheduleRetention && hasCustomSavepointRetentionSetting;
        return (jobWithScheduleRetention || oldJobHasCustomRetention) && !isCopyOneLatestOnly && !hasMaxSavePointCount;
    }

    /**
     * Precedence: EXACT repository-to-repository runs and tape-to-repository recoveries keep the
     * source savepoint's own expiration. Otherwise a run's custom retention computes one from the
     * savepoint's creation time; otherwise, for an unscheduled run, does the selected schedule's
     * custom retention. Anything else, or an error (which is logged), gives null.
     */
    private DateTime getSavepointExpirationDateByJob(Job job, JobRunContext jobRunContext, Savepoint savepoint){
        try {
            DateTime expiredDate = null;
            boolean isExactly = (job.isBackupCopyRepositoryToRepository() && isRunJobWithMaintainExactMode(jobRunContext)) ||
                    job.isRecoveryTapeBackupToRepository();
            JobScheduleProperties selectedSchedule = jobRunContext.getJobSchedule();
            boolean isUseScheduleRetention = job.getScheduleRetention()
                    && !jobRunContext.isScheduledRun()
                    && selectedSchedule != null
                    && selectedSchedule.hasCustomRetentionSettingInfo();

            if(isExactly) {
                expiredDate = savepoint.getExpirationDate();
            } else if (jobRunContext.hasCustomRetentionSetting()){
                expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
            } else if (isUseScheduleRetention) {
                expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepoint.getCreated(), selectedSchedule.getCustomKeepSavepointType(), selectedSchedule.getCustomKeepSavepointCount());
            }
            return expiredDate;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Only repository-to-repository jobs can run in maintain-exact mode; for them it is the
     * retention mode resolved with the run's settings being EXACT.
     */
    private boolean isRunJobWithMaintainExactMode(JobRunContext jobRunContext) {
        Job job = jobRunContext.getJob();
        if (job.isBackupCopyRepositoryToRepository()) {
            return isExactly(getSavepointRetentionMode(job, jobRunContext.hasCustomRetentionSetting(), jobRunContext.isCopyOneLatestOnly(), hasMaxSavepointCount(jobRunContext)));
        }
        return false;
    }

    protected boolean hasMaxSavepointCount(JobRunContext jobRunContext) {
        Job job = jobRunContext.getJob();
        // A null or non-positive max savepoint count means no count limit.
        return job.getJobOptions().getMaxSavepointCount() != null && job.getJobOptions().getMaxSavepointCount() > 0;
    }

    /**
     * Returns the source savepoints to add for one missing savepoint. In the incremental-with-full
     * layout it returns the chain members missing on the target, provided some chain member has
     * not expired. Otherwise it returns the savepoint alone if it has not expired: in EXACT mode
     * by its stored expiry, in other modes by an expiry computed from the run's custom keep
     * settings, falling back to the stored one.
     */
    private List<Savepoint> getDependSavepointChain(boolean isExactMode, boolean isIncFullBackupType, JobRunContext jobRunContext, Savepoint checkedSavepoint, Set<DateTime> targetSpSet,
                                                    List<Savepoint> spToAdd, DateTime lastSourceSavepoint, DateTime lastTargetSp) throws SavepointServiceException {
        List<Savepoint> savepoints = new ArrayList<>();
        if (isIncFullBackupType) {
            List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);
            // An incremental whose chain already has a member queued returns nothing, since that
            // chain was added when its earlier member was handled.
            if (checkedSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL) && !spToAdd.isEmpty()) {
                for (Savepoint s : spToAdd) {
                    if (chainSavepoints.contains(s)) {
                        return savepoints;
                    }
                }
            }
            boolean keepChain = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, chainSavepoints);

            if (keepChain) {
                // Every missing member of the chain holding the newest source savepoint is copied
                // regardless of expiry.
                boolean isLastSourceChain = chainSavepoints.stream().anyMatch(t -> t.getCreated().equals(lastSourceSavepoint));
                Savepoint lastSavepoint = chainSavepoints.get(chainSavepoints.size() - 1);
                for (Savepoint savepoint : chainSavepoints) {
                    // Exact mode copy based on source vm current savepoints
                    boolean isAfterLatestTargetSP = isExactMode ? true : (lastTargetSp == null || savepoint.getCreated().isAfter(lastTargetSp));
                    if (!targetSpSet.contains(savepoint.getCreated()) && isAfterLatestTargetSP) {
                        // Add latest source chain savepoints
                        if (isLastSourceChain) {
                            savepoints.add(savepoint);
                            continue;
                        }

                        // In older chains, fulls are always added. An incremental is added when it
                        // has not expired, or when a later member of its chain has not expired and
                        // depends on it. An expired last member is dropped.
                        if (savepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                            Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
                            boolean savepointNotExpiredYet;
                            if (isExactMode) {
                                savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, savepoint.getExpirationDate(), null, null, null);
                            } else {
                                savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, savepoint.getExpirationDate(), savepoint.getCreated(),
                                        jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                            }

                            // an expired incremental savepoint is kept only if a later savepoint of the chain is not expired
                            if (savepointNotExpiredYet){
                                savepoints.add(savepoint);
                            } else if(!savepoint.equals(lastSavepoint)){
                                List<Savepoint> savepointList = chainSavepoints.stream().filter(s -> s.getCreated().isAfter(savepoint.getCreated())).collect(Collectors.toList());
                                boolean hasDependSavepointNotExpired = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, savepointList);
                                if (hasDependSavepointNotExpired) {
                                    savepoints.add(savepoint);
                                }
                            }
                        } else {
                            savepoints.add(savepoint);
                        }
                    }
                }
            }
        } else if (isExactMode) {
            if (!targetSpSet.contains(checkedSavepoint.getCreated())) {
                // A savepoint with no expiration date, or one expiring after the job start, is
                // copied; for example, an expiry one day after the start qualifies.
                boolean spNotExpiredAfterCopy = checkedSavepoint.getExpirationDate() != null && checkedSavepoint.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis());
                if (checkedSavepoint.getExpirationDate() == null || spNotExpiredAfterCopy) {
                    savepoints.add(checkedSavepoint);
                }
            }
        } else {
            if (!targetSpSet.contains(checkedSavepoint.getCreated())) {
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(checkedSavepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
                // A computed custom-retention date wins; without one, a missing stored expiration
                // means the savepoint is kept.
                boolean spNotExpiredAfterCopy = expired != null ? expired.isAfter(jobStartedMillis) : checkedSavepoint.getExpirationDate() == null || checkedSavepoint.getExpirationDate().isAfter(jobStartedMillis);
                if (spNotExpiredAfterCopy) {
                    savepoints.add(checkedSavepoint);
                }
            }
        }
        return savepoints;
    }

    /**
     * Decides expiry against the job start. A non-null type that yields a computed date decides on
     * that date alone; otherwise the stored expiration decides, and null means the savepoint never
     * expires. For example, a computed date before the job start gives false even if the stored
     * date is later.
     */
    private boolean savepointNotExpiredYet(Long jobStartedMillis, DateTime expirationDate, DateTime savepointCreated, JobScheduleConstants.CustomKeepSavepointType keepSavepointType, Integer keepSavepointCount) {
        if (keepSavepointType != null) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepointCreated, keepSavepointType, keepSavepointCount);
            if (expired != null) {
                return expired.isAfter(jobStartedMillis);
            }
        }
        return expirationDate == null || expirationDate.isAfter(jobStartedMillis);
    }

    /**
     * True as soon as any chain member has not expired, using stored dates in EXACT mode and the
     * run's custom retention otherwise; an empty chain gives false.
     */
    private boolean hasSavepointNotExpiredYetInChain(boolean isRunJobWithMaintainExactMode, JobRunContext jobRunContext, List<Savepoint> chainSavepoints) {
        Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
        for (Savepoint s : chainSavepoints) {
            if (isRunJobWithMaintainExactMode) {
                boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, s.getExpirationDate(), null, null, null);
                if (savepointNotExpiredYet) {
                    return true;
                }
            } else {
                boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, s.getExpirationDate(), s.getCreated(),
                        jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                if (savepointNotExpiredYet) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Computes the expiration that the source job's legacy retention would give this savepoint. It
     * takes the first blocking job targeting the source vid and does the calculation only when
     * that job does not use schedule retention. Every savepoint of the same backup object is fed
     * to the retention migrate service, and the result for this savepoint's own creation time is
     * returned; otherwise the result is null.
     */
    private DateTime getSavepointExpiredDateBySourceJob(Savepoint savepoint, String sourceVid, boolean isIncrementalWithFullBackups) throws Throwable {
        savepoint = gr.reattach(savepoint);
        GetDependentJobsResponse dependentJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(sourceVid, Job.FILTER_TYPE.TARGETS));
        Job sourceJob = !dependentJobs.getBlockingJobs().isEmpty() ? dependentJobs.getBlockingJobs().get(0) : null;
        if (sourceJob != null && ! sourceJob.getScheduleRetention()) {
            JobOptions jobOptions = sourceJob.getJobOptions();
            Map<DateTime, Savepoint> spMap = new HashMap<>();
            List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"), "backupObjectSavepointId", savepoint.getBackupObjectSavepointId());
            for (Savepoint s : spList) {
                spMap.put(s.getCreated(), s);
            }
            CalculateExpiredDateRequest request = new CalculateExpiredDateRequest()
                    .setSavepointMap(spMap)
                    .setHasFullIncrementalSavepoint(isIncrementalWithFullBackups)
                    .setDays(jobOptions.getKeepDayCount())
                    .setWeeks(jobOptions.getKeepWeekCount())
                    .setMonths(jobOptions.getKeepMonthCount())
                    .setYears(jobOptions.getKeepYearCount());

            alerter.l7info(prefixedBy(savepoint), "services.job.jo.sch.rtn.migrate.starts", request.toString());
            CalculateExpiredDateResponse response = savepointRetentionMigrateService.calculateExpirationDate(request);
            Map<DateTime, DateTime> expiredMap = response.getExpiredMap();
            for (Savepoint sp : spList) {
                if (sp.getId().equals(savepoint.getId()) && expiredMap.containsKey(sp.getCreated())) {
                    return expiredMap.get(sp.getCreated());
                }
            }
        }
        return null;
    }

    /**
     * Serializes the source savepoint metadata as JSON.
     */
    private byte[] createMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        // Office365Metadata carries the metadata for every source type here: job name, uuid,
        // schedule, expiry, protected policy converted to the plugin enum, job retention flag and
        // encryption info. The JSON is returned as UTF-8 bytes. Any failure is logged and null is
        // returned, so the plugin then gets no source metadata.
        try {
            Office365Metadata metadata = new Office365Metadata();
            metadata.setJobName(vmMetadataRequest.getJobName());
            metadata.setJobUuid(vmMetadataRequest.getJobUuid());
            metadata.setJobScheduleName(vmMetadataRequest.getJobScheduleName());
            metadata.setExpired(vmMetadataRequest.getExpired());
            metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()));
            metadata.setUseJobRetention(vmMetadataRequest.getUseJobRetention());
            metadata.setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Keeps target savepoints that a surviving incremental depends on. It runs only for
     * incremental-with-full targets and walks the list from its end backwards, removing from the
     * remove list each marked savepoint that follows a surviving incremental. For example, with
     * [F1, I2, I3, F4] and remove {F1, I2}, F4 clears the flag, I3 sets it, I2 is kept and keeps
     * it set, and F1 is kept and clears it, so nothing is removed.
     */
    private void filterSavepointsToRemoveAfterCopy(final List<Savepoint> savepointsToRemove, final SourceObject jobObject) throws Exception {
        if (savepointsToRemove == null || savepointsToRemove.isEmpty()) {
            return;
        }

        if (!isTargetIncrementalWithFullBackup(InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid()))) {
            return;
        }

        gr.read(() -> {
            BackupObject targetItem = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
            List<Savepoint> targetSavepoints = targetItem.getSavepoints();
            int index = targetSavepoints.size() - 1;
            boolean hasDependant = false;
            for (int i = index; i >= 0; i--) {
                Savepoint targetSavepoint = targetSavepoints.get(i);
                if (toRemoveTimestampSet.contains(targetSavepoint.getCreated())) {
                    if (hasDependant) {
                        savepointsToRemove.removeIf(sp -> sp.getCreated().equals(targetSavepoint.getCreated()));
                        // A kept incremental carries the dependency further back, while a kept
                        // full ends it; a marked savepoint with no dependant stays in the remove
                        // list and leaves the flag false.
                        hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
                    }
                } else {
                    hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
                }
            }
        });
    }

    private Integer getSectorSize(String os) {
        // AIX sources get a fixed 4096 sector size; every other OS, including null, returns null.
        if (Objects.equals(os, CollectHostInfoResponse.OS_TYPE.AIX.name())) {
            return 4096;
        }
        return null;
    }

    /**
     * Marks the case where no federated member can take the data. getFederatedBackupCopyState
     * rethrows it unwrapped, and run returns it as a non-retryable failure.
     */
    private static final class NoAvailableFederatedMemberException extends JobRunnerException {
        private NoAvailableFederatedMemberException(String message) {
            super(message);
        }
    }
}
