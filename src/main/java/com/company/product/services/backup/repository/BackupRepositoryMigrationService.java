/*
 * Copies each savepoint of one backup object from its federated repository member onto another
 * member of the same federated repository, using a plugin backup-copy job. runMigration steps
 * through the savepoint list and calls runMigrationSavepoint for each one. When a savepoint fails,
 * handleRetryMigrateSavepoint decides whether to retry on the same member (NORMAL), move to
 * another member (FEDERATED) or stop. For each savepoint the code selects a target member and
 * reserves space on it. It then takes a shared lock and target transporter load, builds and runs
 * the plugin call, and on success records the copied savepoint and clones its file index.
 * RepositoryMigrationContext carries state across savepoints and attempts: the open plugin
 * request, the lock, the booked load, excluded member ids, retry counters, custom state and any
 * pending failed target.
 */
package com.company.product.services.backup.repository;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.dto.BackupObjectMigrationInfo;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError12;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError18;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError20;
import com.company.product.services.backup.core.event.backupmigration.FederatedBackupMigrationRetryEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.listener.BackupMigrationCustomStateListenerImpl;
import com.company.product.services.backup.repository.listener.BackupMigrationProgressListenerImpl;
import com.company.product.services.backup.repository.listener.MigrationPluginEventListener;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.FederatedReservationLock;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.nakivo.nbr.controller.execution.ActionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton. Per-migration state arrives through RepositoryMigrationContext,
 * FederatedBackupCopyState and the member-id list passed into each call rather than through
 * fields. The exception is the log prefix, which runMigration and runMigrationSavepoint set and
 * reset on the shared alerter.
 */
@Service
public class BackupRepositoryMigrationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Used only in createPluginJobService, where it is passed with alerter into the
     * PluginLogServiceImpl given to each plugin instance.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private LockService lockService;

    /**
     * Passed into every MigrationPluginEventListener built by createPluginEventListener, so that
     * events a plugin raises during a copy go through this integration.
     */
    @Autowired
    private PluginEventIntegration migratePluginEventIntegration;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;

    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Used as a count in two places. It is the disks-to-process fallback when the source
     * transporter has no allocated load. It is also the number of GENERIC_TASK units booked on a
     * target transporter in assignTransporterLoad.
     */
    private static final int DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING = 1;
    /**
     * 60 * 60 = 3600. It is passed as the timeout argument of the
     * AssignTransporterNonJobLoadRequest built in assignTransporterLoad.
     */
    private static final int TRANSPORTER_LOAD_TIMEOUT = 60 * 60;

    /**
     * The pause before a FEDERATED retry, read by handleRetryMigrateSavepoint. It is neither final
     * nor private, so code in this package can change it.
     */
    long federatedRetryDelayMs = 1000;

    /**
     * Migrates the savepoints in list order and returns succeeded only after every one has been
     * copied. The first failure that handleRetryMigrateSavepoint will not retry is returned as the
     * result. Progress is split by the per-savepoint weights in migrationInfo. A savepoint with no
     * entry, or a null weight map, gets weight 0, so its span is empty.
     */
    public RunRepositoryMigrationResponse runMigration(RepositoryMigrationContext context, ProgressListener progressListener, BackupRepository federatedRepository, BackupRepository federatedMember, BackupObjectMigrationInfo migrationInfo) throws JobRunnerException {
        BackupObject backupObject = migrationInfo.getBackupObject();
        List<Savepoint> savepointList = migrationInfo.getSavepointList();
        // One state object is shared by every savepoint of this object. As a result, the member
        // chosen for the previous savepoint is known when the next target is picked, and a NORMAL
        // retry can reuse it.
        FederatedBackupCopyState backupCopyState = new FederatedBackupCopyState();
        int currentProgress = 0;

        // Ids of members that have received a savepoint during this run.
        // getFederatedBackupCopyState uses them so that a member already written to is not treated
        // as empty.
        List<Long> migratedRepositoryMemberIds = new ArrayList<>();

        alerter.setLogPrefix(Options.prefixedBy(backupObject));
        // The index advances only at the bottom of the loop. Every retry path uses continue, so
        // the same savepoint is attempted again until it succeeds or a failure is returned.
        for (int sI = 0, l = savepointList.size(); sI < l; ) {
            Savepoint savepoint = savepointList.get(sI);
            DateTime startedDate = DateTime.now();
            int savepointProgress = migrationInfo.getSavepointProgresses() != null ? migrationInfo.getSavepointProgresses().getOrDefault(savepoint.getId(), 0) : 0;
            // The span runs from the progress so far to that value plus this savepoint's weight.
            // For weights 30 and 50, the first savepoint reports within 0 to 30 and the second
            // within 30 to 80.
            ProgressListener savepointProgressListener = progressListener.withSpan(currentProgress, currentProgress + savepointProgress, true);

            currentProgress += savepointProgress;
            alerter.l7info("activity.backup.federated.repo.migration.sp.start", savepoint.getUuid(), backupObject.getName(), federatedMember.getName(), federatedRepository.getName());
            RunRepositoryMigrationResponse response = runMigrationSavepoint(context, savepointProgressListener, federatedRepository, federatedMember, backupObject, savepoint, backupCopyState, migratedRepositoryMemberIds);
            alerter.l7info("activity.backup.federated.repo.migration.sp.finish", savepoint.getUuid(), response.getResult(), response.getReason(), response.getFederatedRepositoryReason(), response.toString());
            // Cleared before the outcome is examined, so a previous retry type does not carry into
            // a successful attempt. On failure it is set again just before the loop continues.
            context.setRetryType(RepositoryMigrationContext.RETRY_TYPE.NONE);
            if (!response.isSuccess()) {
                RepositoryMigrationContext.RETRY_TYPE retryType = handleRetryMigrateSavepoint(context, backupCopyState, federatedMember, backupObject, savepoint, response, startedDate);
                // The kept plugin call is closed when nothing will be retried, or when the next
                // attempt moves to another member. A NORMAL retry leaves it open;
                // runMigrationSavepoint closes it just before running the new request.
                if (context.getLastRunRequest() != null && (!retryType.willRetry() || retryType.willRetryFederated())) {
                    closeLastPluginCall(context, backupObject);
                    context.setLastRunRequest(null);
                }
                // NONE ends the whole migration with this failing response. That includes stops,
                // selection failures and exhausted retries.
                if (!retryType.willRetry()) {
                    return response;
                }
                // Only used in the log line below. It shows the counter that matches the chosen
                // retry type.
                int retryCount = context.getRetryCount();
                if(retryType.willRetryFederated()) {
                    if(backupCopyState.getTargetRepository() != null) {
                        // The member that just failed is added to the excluded ids, so the
                        // FEDERATED re-selection cannot pick it again.
                        context.addExcludedRepositoryId(backupCopyState.getTargetRepository().getId());
                    }
                    retryCount = context.getRetryFederatedCount();
                }
                context.setRetryType(retryType);
                alerter.l7info("activity.backup.federated.repo.migration.sp.retry.starting", savepoint.getUuid(), retryType, retryCount);
                // The savepoint's span goes back to 0 and currentProgress is wound back by the
                // same weight. Example: with currentProgress at 80 after a weight-50 savepoint, it
                // returns to 30 for the retry.
                savepointProgressListener.report(0);
                currentProgress -= savepointProgress; // reset to beginning of the savepoint since progress is restarted for savepoint
                continue;
            }
            sI++;
        }
        alerter.resetLogPrefix();
        return RunRepositoryMigrationResponse.succeeded();
    }

    /**
     * Runs one attempt for one savepoint. It reloads the backup object, picks or reuses a target
     * member, and makes sure a shared lock and target transporter load are held. It then builds
     * and runs the plugin copy and, on success, accounts the new savepoint. Any exception becomes
     * a non-retryable failed response instead of propagating. The finally block always releases
     * the space reservation of the state in use.
     */
    private RunRepositoryMigrationResponse runMigrationSavepoint(RepositoryMigrationContext context, ProgressListener progressListener, BackupRepository federatedRepository, BackupRepository sourceStorage, BackupObject backupObject, Savepoint savepoint, FederatedBackupCopyState backupCopyState, List<Long> migratedRepositoryMemberIds) {
        // Stays null until a member is selected. The outer finally then falls back to the shared
        // backupCopyState, so a reservation restored or held there is still released.
        FederatedBackupCopyState federatedBackupCopyState = null;
        // Reset per attempt. handleRetryMigrateSavepoint returns NONE when this is true, so only a
        // selection failure in this attempt stops retries.
        context.setTargetSelectionFailed(false);
        try {
            // Built from the caller's backupObject before it is replaced by the reloaded copy
            // below.
            SourceObjectInfo srcInfo = new SourceObjectInfo(InventoryTypeService.toVid(backupObject), backupObject.getName(), backupObject.getId(), backupObject.getHvType(), false);
            alerter.setLogPrefix(Options.prefixedBy(savepoint));
            // Load already booked for the source side. Its allocated load map gives the
            // disks-to-process value in preparePluginCall. When it is absent, an empty map is used
            // and the count falls back to DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING.
            AssignTransporterLoadResponse detectionResponse = context.getSourceTransporterLoadResponse();
            boolean fullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
            JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;

            // The reloaded object has its savepoints initialized. Target selection reads
            // getSavepoints() on it to decide whether a member is empty, and getPreviousSavepoint
            // walks the same list.
            backupObject = getTargetBackupObject(backupObject);

            // Checked before any selection, lock or load is taken. A stop therefore returns
            // without reserving anything new.
            if (progressListener.isStopped()) {
                return RunRepositoryMigrationResponse.stopped();
            }

            // The member that holds the source savepoint is excluded, so it is never selected as
            // its own copy target.
            context.addExcludedRepositoryId(savepoint.getActualRepositoryId());

            // A NORMAL retry with a known target reuses the earlier selection. That attempt's
            // finally released the reservation, so it is restored here before the same member is
            // used again.
            if (context.isNormalRetry() && backupCopyState.getTargetRepository() != null) {
                federatedBackupCopyState = backupCopyState;
                federatedBackupCopyState.restoreSpaceReservation();
            } else {
                try {
                    // Set by handleRetryMigrateSavepoint after a target transporter connection
                    // failure. The replacement is selected under the federated reservation lock,
                    // and only then is the deferred failover event raised and the failed target
                    // cleared.
                    if (context.getFailedTargetRepositoryId() != null) {
                        federatedBackupCopyState = selectReplacementMember(context, federatedRepository, backupObject, savepoint, fullBackup,
                                backupCopyState, migratedRepositoryMemberIds);
                        reportPendingTargetFailover(context, sourceStorage, backupObject);
                    } else {
                        federatedBackupCopyState = getFederatedBackupCopyState(federatedRepository, backupObject, savepoint, fullBackup, backupCopyState, migratedRepositoryMemberIds, new ArrayList<>(context.getExcludedRepositoryIds()));
                    }
                } catch (FederatedRepositoryMemberSelectorServiceException t) {
                    alerter.error(t);
                    context.setTargetSelectionFailed(true);
                    context.clearFailedTarget();
                    return RunRepositoryMigrationResponse.failed(false)
                            .setRelatedToTargetRepository(true)
                            .setContinueToOtherBackups(true);
                }
            }

            // When the member changes, the copy is forced to be full, whatever the source
            // savepoint's type.
            if (federatedBackupCopyState.isChangeTargetMember()) {
                fullBackup = true;
            }

            BackupRepository targetStorage = federatedBackupCopyState.getTargetRepository();
            // The target is recorded once per run. A later change back to this member is then not
            // treated as a copy into an empty member.
            if (!migratedRepositoryMemberIds.contains(targetStorage.getId())) {
                migratedRepositoryMemberIds.add(targetStorage.getId());
            }

            // The lock is tied to a specific member. On a member change the old one is released,
            // so the block below locks the new member.
            if (federatedBackupCopyState.isChangeTargetMember() && context.getTargetRepositoryLock() != null) {
                lockService.unlock(context.getTargetRepositoryLock());
                context.setTargetRepositoryLock(null);
            }

            // The shared lock is taken once per member and kept in the context across savepoints
            // and retries. It is only renewed when the member changes or no lock is held yet.
            if (context.getTargetRepositoryLock() == null) {
                LockRequest lockRequest = LockRequest.shared(
                        targetStorage,
                        LockOwner.create(Lang.get("services.backup.repo.lock.owner.base", Lang.get("services.backup.repo.lock.migrate"))),
                        true,
                        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT
                );
                LockResult lockResult = lockService.lock(lockRequest);
                // A refused lock is reported as a retryable failure related to the target
                // repository, with the blocking lock's reason. handleRetryMigrateSavepoint can
                // then pick another member if one remains.
                if (lockResult.notGranted()) {
                    return RunRepositoryMigrationResponse.failed(true)
                            .setReason(lockResult.getFirstBlockingLockInfo().getLockReason().toString())
                            .setRelatedToTargetRepository(true)
                            .setContinueToOtherBackups(true);
                }
                context.setTargetRepositoryLock(lockResult);
            }

            // Returns null when the copy may go ahead. Otherwise it returns the stopped or failed
            // response to pass back unchanged.
            RunRepositoryMigrationResponse loadRefusal = manageTargetTransporterLoad(context, progressListener,
                    sourceStorage, targetStorage, backupObject, savepoint);
            if (loadRefusal != null) {
                return loadRefusal;
            }

            GetTargetInfoResponse targetInfo = getTargetInfo(context, federatedBackupCopyState, backupObject);
            // The custom state chosen by getTargetInfo is stored back, because closeLastPluginCall
            // and the custom-state listener read it from the context.
            context.setCustomState(targetInfo.getCustomState());

            // internalSpIdentifier stays null on this path. prevSavepointUuid is set only when the
            // target object already has an earlier savepoint on this member.
            String internalSpIdentifier = null;
            String prevSavepointUuid = null;

            Savepoint previousSavepoint = getPreviousSavepoint(savepoint, targetInfo, targetStorage);
            if (previousSavepoint != null) {
                prevSavepointUuid = previousSavepoint.getUuid();
            }

            // fullBackupMode is always ACTIVE here and the bandwidth limit is null. When there is
            // no detection response, the empty map makes getDisksToProcess log an error and use
            // the default of 1.
            ExecuteJobRequest pluginJobRequest = preparePluginCall(savepoint.getUuid(),
                    detectionResponse != null ? detectionResponse.getAllocatedLoad() : new HashMap<>(), savepoint.getCreated(),
                    BasicAccountInfo.createSystem(),
                    progressListener, fullBackup, fullBackupMode, null, sourceStorage, targetStorage,
                    prevSavepointUuid, internalSpIdentifier, savepoint, targetInfo, backupObject, context);

            // A fresh plugin instance is created for each attempt. Its JobService is kept in the
            // run request so closeLastPluginCall can close the job with the same service later.
            JobService pluginJobService = createPluginJobService(backupObject);
            RunDataCopyRequest request = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(null);
            // Starts as true, so that an exception thrown before the decision below still closes
            // the call in the finally block.
            boolean closePluginCall = true;
            try {
                // Any call kept open by an earlier NORMAL retry is closed first. The context then
                // records this request as the one to close later.
                closeLastPluginCall(context, backupObject);
                context.setLastRunRequest(request);
                RunDataCopyResponse runDataCopyResponse = runDataCopyCall(request);
                // Only an OK result can produce a target savepoint. doAfterMigrateSavepointSuccess
                // may still return null, in which case nothing is recorded and no index is cloned.
                if (JobObjectRunStrategy.ACTION_RESULT.OK.equals(runDataCopyResponse.getResult())) {
                    Savepoint migratedSavepoint = doAfterMigrateSavepointSuccess(savepoint, runDataCopyResponse, targetStorage, backupObject, getPluginJobEncryptionInfo(pluginJobRequest));
                    if (migratedSavepoint != null) {
                        context.addMigratedSavepoint(migratedSavepoint);
                        processCopyFileIndexingData(sourceStorage, savepoint, targetStorage, migratedSavepoint, backupObject);
                    }
                }

                RunRepositoryMigrationResponse copyResponse = createResponse(runDataCopyResponse, targetStorage);
                // When target and source share one transporter, a connection failure is not
                // counted as a target transporter failure. handleRetryMigrateSavepoint then uses
                // the ordinary or target-related retry rules.
                if (context.isTargetSharesSourceTransporter()) {
                    copyResponse.setTargetTransporterConnectionFailure(false);
                }
                // The call stays open only for a failure that asks for a retry. Example: FAILED
                // with retry true leaves it open, while FAILED with retry false, OK or STOPPED
                // closes it.
                closePluginCall = copyResponse.isSuccess() || copyResponse.isStopped()
                        || (copyResponse.isFailed() && !copyResponse.isRetry());

                return copyResponse;
            } catch (Throwable t) {
                alerter.error(t);
                throw t;
            } finally {
                if (closePluginCall) {
                    closeLastPluginCall(context, backupObject);
                    context.setLastRunRequest(null);
                }
            }
        } catch (Throwable t) {
            // Every exception, including the FeatureNotSupportedException thrown for a
            // password-protected savepoint, ends here. The response is non-retryable and its
            // reason is the root cause's message.
            alerter.error(t);
            return RunRepositoryMigrationResponse.failed(false).setReason(Utils.getRootCause(t).getMessage());
        } finally {
            try {
                // Nested in its own finally so that the log prefix is reset even if releasing the
                // reservation throws.
                releaseTargetSpace(federatedBackupCopyState != null ? federatedBackupCopyState : backupCopyState);
            } finally {
                alerter.resetLogPrefix();
            }
        }
    }

    /**
     * Builds a new plugin JobService for the backup object's hypervisor type. The holder is given
     * a factory that maps a hypervisor type to a plugin type and asks pluginService for a new
     * instance that logs through both alerters.
     */
    protected JobService createPluginJobService(BackupObject backupObject) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        HypervisorPluginHolder jobServiceHolder = new HypervisorPluginHolder(hvType -> {
            PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
            return pluginService.createPluginInstance(type, pluginLogService);
        });
        return jobServiceHolder.getJobService(backupObject.getHvType());
    }

    /**
     * Errors are logged and swallowed, so that a failed release cannot replace the response being
     * returned from runMigrationSavepoint's finally.
     */
    private void releaseTargetSpace(FederatedBackupCopyState state) {
        try {
            if (state != null) {
                state.releaseSpaceReservation();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Passed as a function to the member selector, which calls it with a repository to get a
     * localized name for the migration.
     */
    private String getSpaceRunnerName(BackupRepository repository) {
        return Lang.get("activity.backup.federated.repo.migration.name", repository.getName());
    }

    /**
     * Makes sure a target transporter load is booked when the target member's transporter differs
     * from the source's. The booking is kept in the context and reused across savepoints until the
     * target transporter changes. Returns null when the copy may proceed, or a stopped or failed
     * response.
     */
    private RunRepositoryMigrationResponse manageTargetTransporterLoad(RepositoryMigrationContext context,
            ProgressListener progressListener,
            BackupRepository sourceStorage,
            BackupRepository targetStorage,
            BackupObject backupObject,
            Savepoint savepoint) {
        Long targetTransporterId = targetStorage.getTransporterHost().getId();
        // The result is stored in the context; runMigrationSavepoint uses it to clear the target
        // transporter failure flag on the copy response.
        boolean sameAsSource = sourceStorage.getTransporterHost().getId().equals(targetTransporterId);
        context.setTargetSharesSourceTransporter(sameAsSource);

        AssignTransporterLoadResponse bookedLoad = context.getTargetTransporterLoadResponse();
        // A kept booking is dropped when the target now shares the source transporter, or when the
        // target moved to another transporter. Example: booked on transporter 4, new target on
        // transporter 9, so the booking is removed and a new one is requested below.
        if (bookedLoad != null && (sameAsSource
                || !targetTransporterId.equals(context.getTargetLoadTransporterId()))) {
            transporterService.removeTransporterLoad(
                    new RemoveTransporterLoadRequest(bookedLoad.getRequestId()));
            context.clearTargetTransporterLoad();
        }

        // Nothing to book when the transporter is shared, or when a booking for this transporter
        // is still held.
        if (sameAsSource || context.getTargetTransporterLoadResponse() != null) {
            return null;
        }

        AssignTransporterLoadResponse transporterLoadResponse =
                assignTransporterLoad(progressListener, targetStorage, backupObject, savepoint);
        AssignTransporterLoadResponse.RESULT loadResponseResult = transporterLoadResponse.getResult();
        // Only SATISFIED keeps the booking. Its transporter id is stored too, so the check above
        // can tell when the target transporter changes.
        if (AssignTransporterLoadResponse.RESULT.SATISFIED.equals(loadResponseResult)) {
            context.setTargetTransporterLoad(transporterLoadResponse, targetTransporterId);
            return null;
        }

        // A stop while waiting for load is not continued to other backups.
        // handleRetryMigrateSavepoint therefore returns NONE for it.
        if (AssignTransporterLoadResponse.RESULT.STOPPED.equals(loadResponseResult)) {
            return RunRepositoryMigrationResponse.stopped().setContinueToOtherBackups(false);
        }

        // Any other result is a retryable failure related to the target repository, so a FEDERATED
        // retry to another member can follow.
        String reason = Lang.get("activity.backup.federated.repo.migration.transporters.not.satisfied", loadResponseResult);
        return RunRepositoryMigrationResponse.failed(true)
                .setReason(reason)
                .setRelatedToTargetRepository(true)
                .setContinueToOtherBackups(true);
    }

    /**
     * Best effort: nothing is done for a null target savepoint, and any error is only logged, so a
     * failed index clone never fails the savepoint copy.
     */
    private void processCopyFileIndexingData(BackupRepository sourceBackupRepository, Savepoint sourceSavepoint,
                                             BackupRepository targetBackupRepository, Savepoint targetSavepoint
            , BackupObject backupObject) {
        try {
            if (targetSavepoint == null) {
                return;
            }

            CloneIndexRequest request = createCloneFileIndexingDataRequest(sourceBackupRepository, sourceSavepoint,
                    targetBackupRepository, targetSavepoint, backupObject);
            // Null means there is nothing to clone: a repository is missing, or the source
            // savepoint has no file-indexing record.
            if (request != null) {
                fileIndexingService.cloneIndex(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Builds the clone request that copies the source savepoint's file index to the migrated
     * savepoint. The job id and name come from the source indexing record. The backup object's own
     * uuid is used as both source and target object uuid. Throws when either repository uuid
     * cannot be resolved.
     */
    private CloneIndexRequest createCloneFileIndexingDataRequest(BackupRepository sourceBackupRepository,
                                                                Savepoint sourceSavepoint,
                                                                BackupRepository targetBackupRepository,
                                                                Savepoint targetSavepoint,
                                                                BackupObject backupObject) throws JobRunnerException {
        if (sourceBackupRepository == null || targetBackupRepository == null) {
            return null;
        }

        FileIndexingSavepoint sourceFileIndexingSavepoint  =
                fileIndexingService.getFileIndexingSavepointsBySavepointId(sourceSavepoint.getId());
        if (sourceFileIndexingSavepoint == null) {
            return null;
        }
        String sourceBackupRepositoryUuid = getTargetBackupRepositoryUuid(sourceBackupRepository, sourceSavepoint);
        String targetBackupRepositoryUuid = getTargetBackupRepositoryUuid(targetBackupRepository, targetSavepoint);

        if (sourceBackupRepositoryUuid == null || targetBackupRepositoryUuid == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.storage.uuid.null",
                    sourceBackupRepositoryUuid, targetBackupRepositoryUuid));
        }

        return new CloneIndexRequest()
                .setTargetJobId(sourceFileIndexingSavepoint.getJobId())
                .setTargetJobName(sourceFileIndexingSavepoint.getJobName())
                .setVmName(backupObject.getName())
                .setTargetSavepointCreated(targetSavepoint.getCreated())
                .setTargetSavepointId(targetSavepoint.getId())
                .setSourceSavepointId(sourceSavepoint.getId())
                .setSourceBackupObjectUuid(backupObject.getUuid())
                .setSourceBackupRepositoryUuid(sourceBackupRepositoryUuid)
                .setTargetBackupObjectUuid(backupObject.getUuid())
                .setTargetBackupRepositoryUuid(targetBackupRepositoryUuid);
    }

    /**
     * For a federated repository, the member is found from the savepoint's actual repository id
     * and that member's uuid is returned. Otherwise the repository's own uuid is returned.
     */
    private String getTargetBackupRepositoryUuid(BackupRepository backupRepository,
                                                 Savepoint savepoint) {
            //Note: Find real target backup repository
            if (backupRepository.isFederatedRepository()) {
                BackupRepository repositoryMember =  gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                return repositoryMember.getUuid();
            } else {
                return backupRepository.getUuid();
            }
    }

    /**
     * Accounts the copied savepoint on the target object and member once the plugin reports
     * success. It returns null unless the last job state is a finished backup-copy state whose
     * backup object holds exactly one savepoint, or when accounting gives no savepoint. The new
     * savepoint is saved as MIGRATE_PENDING with the source's protection settings and registered
     * as a volatile object. When the copy used backup encryption, its encryption options and
     * metadata are updated.
     */
    Savepoint doAfterMigrateSavepointSuccess(Savepoint sourceSavepoint,
                                             RunDataCopyResponse runDataCopyResponse,
                                             BackupRepository targetRepositoryMember,
                                             BackupObject targetBackupObject,
                                             @N BackupEncryptionInfo pluginJobEncryptionInfo)
            throws BackupServiceException, SavepointServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof BackupCopyFinishedJobStateInfo)) {
            return null;
        }

        AbstractPluginBackupObject backupObject = ((BackupCopyFinishedJobStateInfo)lastJobState).getBackupObject();
        if (backupObject.getSavepoints().size() != 1) {
            return null;
        }

        // The single plugin savepoint is accounted against the target backup object, with the
        // selected member as its actual storage.
        AbstractPluginSavepoint pluginSavepoint = (AbstractPluginSavepoint)backupObject.getSavepoints().get(0);
        AccountBackupObjectSavepointRequest request = new AccountBackupObjectSavepointRequest()
                .setBo(targetBackupObject)
                .setSp(pluginSavepoint)
                .setActualTargetStorage(targetRepositoryMember);
        AccountBackupObjectSavepointResponse savepointResponse
                = backupService.accountBackupObjectSavepoint(request);
        Savepoint targetSavepoint = null;
        if (savepointResponse.getSp() != null) {
            targetSavepoint = gr.reattach(savepointResponse.getSp());
            targetSavepoint.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            // Protection is copied before the save below, so the saved savepoint already has the
            // source's policy, expiration and retention flag.
            copyProtection(sourceSavepoint, targetSavepoint);
            targetSavepoint = gr.save(targetSavepoint);
            // Registration failure is only logged, so the migrated savepoint is still returned.
            try {
                ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                        .setHvType(CommonConstants.HvType.NONE)
                        .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                        .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                        .setObjectIdentifier(targetSavepoint.getId().toString())
                        .setParentIdentifier(targetSavepoint.getActualRepositoryId().toString())
                        .setObjectName(targetSavepoint.getName())
                        .setObsoleteImmediately(false);
                volatileObjectService.create(createRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }

            // Runs only when the copy used backup encryption. The copyForMetadata value is written
            // both into the savepoint's encryption options and into its metadata.
            if (pluginJobEncryptionInfo != null && pluginJobEncryptionInfo.isUseBackupEncryption()) {
                BackupEncryptionInfo encryptionInfo = pluginJobEncryptionInfo.copyForMetadata();
                updateSavepointOptions(sourceSavepoint, targetSavepoint, encryptionInfo);

                // Metadata errors are logged, not thrown, because the savepoint has already been
                // saved.
                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(targetSavepoint)
                            .setBackupEncryptionInfo(encryptionInfo);
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    savepointService.updateSavepointMetadata(targetSavepoint, savepointMetadata);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

        }
        return targetSavepoint;
    }

    /**
     * Updates the given encryption info in place when backup encryption is on: it marks the source
     * as encrypted. Mode is SOURCE_RE_ENCRYPTION when a backup id is present, otherwise
     * SOURCE_ENCRYPTION. Null or encryption off leaves it untouched.
     */
    static void prepareEncryptedSource(@N BackupEncryptionInfo backupEncryptionInfo) {
        if (backupEncryptionInfo != null && backupEncryptionInfo.isUseBackupEncryption()) {
            backupEncryptionInfo.setHasEncryptedSource(true)
                    .setEncryptionMode(backupEncryptionInfo.getBackupId() != null
                            ? JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION
                            : JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION);
        }
    }

    /**
     * Null when the request's job is not a BackupEncryptionJob. doAfterMigrateSavepointSuccess
     * then skips the encryption update.
     */
    @N
    static BackupEncryptionInfo getPluginJobEncryptionInfo(ExecuteJobRequest pluginJobRequest) {
        return pluginJobRequest.getJob() instanceof BackupEncryptionJob
                ? ((BackupEncryptionJob) pluginJobRequest.getJob()).getBackupEncryptionInfo()
                : null;
    }

    private void copyProtection(Savepoint sourceSavepoint, Savepoint targetSavepoint) {
        targetSavepoint.setProtectedPolicy(sourceSavepoint.getProtectedPolicy())
                .setExpirationDate(sourceSavepoint.getExpirationDate())
                .setUseJobRetention(sourceSavepoint.getUseJobRetention());
    }

    /**
     * Creates encryption options for the target savepoint when none exist, links them to it and
     * saves both. Otherwise it updates the existing options. Both paths use the source savepoint's
     * credential id. Errors are logged only.
     */
    private void updateSavepointOptions(Savepoint sourceSavepoint, Savepoint targetSavepoint, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            Long sourceCredentialId = savepointEncryptionOptionsService.getCredentialId(sourceSavepoint);
            SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.getSavepointEncryptionOptions(targetSavepoint);
            if (spEncryptOption == null) {
                spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo, targetSavepoint, sourceCredentialId);
                spEncryptOption = gr.save(spEncryptOption);
                targetSavepoint.setSavepointEncryptionOptions(spEncryptOption);
                gr.save(targetSavepoint);
            } else {
                spEncryptOption = savepointEncryptionOptionsService.updateSavepointEncryptionOptions(spEncryptOption, backupEncryptionInfo, targetSavepoint, sourceCredentialId);
                gr.save(spEncryptOption);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Returns null for null input. Otherwise it runs inside gr.readAndReturn, passes the savepoint
     * list of the object from gr.reattach to gr.initialize, and returns that object. Callers read
     * getSavepoints() on it later, outside this closure.
     */
    private BackupObject getTargetBackupObject(BackupObject backupObject) throws Exception {
        if (backupObject == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                gr.initialize(localBackupObject.getSavepoints());
                return (T) localBackupObject;
            }
        });
    }

    /**
     * Runs the plugin job synchronously, logs its outcome and duration, and converts the result
     * with createPluginCallResponse. Any throwable becomes a non-retryable failed response
     * carrying the throwable as its reason.
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        try {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();

            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
            // With a null plugin response, every result field in the log line shows this
            // placeholder instead of being read.
            String NA = Lang.get("common.na");
            alerter.l7info("activity.backup.federated.repo.migration.savepoint.processing.call.finish",
                    pluginResponse == null ? NA : pluginResponse.getResult(),
                    pluginResponse == null ? NA : pluginResponse.canRetry(),
                    pluginResponse == null ? NA : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null ? NA : Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));
            // The progress listener's last report is carried into the response.
            // doAfterMigrateSavepointSuccess reads it to find the copied savepoint.
            JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();

            return createPluginCallResponse(pluginResponse, durationMs, lastReport);
        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false).setReason(t);
        }
    }

    /**
     * Builds the backup-copy plugin job and the listeners the plugin calls back during the copy.
     * The job's name is based on the source storage. Transporters come from both storages, and the
     * disks-to-process count comes from the source transporter's allocated load. Throws when a
     * storage is not a BackupRepository or when the savepoint's encryption needs a password.
     */
    protected ExecuteJobRequest preparePluginCall(
            String spUuid, Map<Long,LoadDetailsHolder> allocatedLoad, DateTime spCreated,
            BasicAccountInfo accountInfo, ProgressListener progressListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            @N Long bandwidthLimit, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage,
            String prevSavepointUuid, String internalSpIdentifier, Savepoint savepoint,
            GetTargetInfoResponse targetInfo, BackupObject sourceItem, RepositoryMigrationContext context) throws Exception {
        String jobName = Lang.get("activity.backup.federated.repo.migration.name", sourceStorage.getName());
        BackupCopyJobImpl pluginJob = new BackupCopyJobImpl();

        BackupObject targetItem = targetInfo.getTarget();

        TransporterHost sourceTransporter = getTransporterHost(sourceStorage);
        TransporterHost targetTransporter = getTransporterHost(targetStorage);
        int disksToProcess = getDisksToProcess(allocatedLoad, sourceTransporter.getId());
        // Transfer encryption and network acceleration are both used only when licensed and the
        // two sides run on different transporters.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter);
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
        // A savepoint whose backup encryption needs a password cannot be copied. The exception is
        // turned into a non-retryable failure by runMigrationSavepoint.
        if (backupEncryptionInfo != null && backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            throw new FeatureNotSupportedException("unknown savepoint encryption password");
        }
        // Done before the info is put into the source metadata and the job, so both see the
        // encrypted-source flag and mode.
        prepareEncryptedSource(backupEncryptionInfo);

        // A new job uuid is generated for each attempt, and the start date is the source
        // savepoint's creation time. The target object info is null when getTargetInfo cleared the
        // target for an empty member. The source type is converted by enum name, so valueOf throws
        // for a name the plugin enum lacks.
        pluginJob.setUuid(UUID.randomUUID().toString()).setName(jobName).setJobStartDate(spCreated).setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(getPluginBackupDataStorage(sourceStorage))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(spUuid)
                .setSourceSavepointMetadata(editSourceMetadata(savepoint, backupEncryptionInfo))
                .setTargetBackupDataStorage(getPluginBackupDataStorage(targetStorage))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setPreviousTargetSavepointIdentifier(prevSavepointUuid)
                .setInternalSourceIdentifier(internalSpIdentifier)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setProfilingEnabled(false)
                .setBandwidthLimit(bandwidthLimit)
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.valueOf(sourceItem.getSourceType().name()))
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        setPluginTransporters(pluginJob, sourceTransporter, targetTransporter);
        // The custom state comes from getTargetInfo, which keeps an earlier state only when it
        // still applies to the chosen member.
        pluginJob.setCustomState(targetInfo.getCustomState());

        BackupMigrationProgressListenerImpl jobProgressListener = new BackupMigrationProgressListenerImpl(
                alerter, runAsService, sourceItem.getName(), sourceItem.getName(),
                accountInfo, progressListener);
        // The custom-state listener is given the context, which is where runMigrationSavepoint and
        // closeLastPluginCall read the custom state.
        BackupMigrationCustomStateListenerImpl customStateListener = new BackupMigrationCustomStateListenerImpl(alerter, runAsService, gr, sourceItem.getRepository(), savepoint, accountInfo, context);
        PluginEventListener jobEventListener = createPluginEventListener(accountInfo, savepoint, sourceItem, InventoryTypeService.toVid(targetStorage), sourceTransporter, targetTransporter);
        JobVolatileObjectListener volatileListener = new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, null, EventConstants.ACTIVITY.BACKUP_REPO_MIGRATION);
        // Locks the plugin asks for are owned under the job name and given the same reason as the
        // repository lock taken in runMigrationSavepoint.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(jobName),
                LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jobProgressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(volatileListener)
                .setJobStopListener(getPluginStopListener(progressListener))
                .setJobEventListener(jobEventListener)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(createSavepointMetadataListener(sourceItem));
    }

    /**
     * Built with the BACKUP_COPY job type and the source object's hypervisor type.
     */
    JobSavepointMetadataListener createSavepointMetadataListener(BackupObject sourceItem) {
        return new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, sourceItem.getHvType(),
                CommonConstants.JobType.BACKUP_COPY);
    }

    private JobStopListener getPluginStopListener(ProgressListener progressListener) {
        return progressListener::isStopped;
    }

    void setPluginTransporters(BackupCopyJobImpl pluginJob, TransporterHost sourceTransporter, TransporterHost targetTransporter) throws Exception {
        pluginJob.setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setSourceProxyTransporter(getProxyTransporterInfo(sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setTargetProxyTransporter(getProxyTransporterInfo(targetTransporter));
    }

    /**
     * A proxy transporter gets null. Any other transporter gets its deployment's proxy
     * transporter, converted to the plugin type.
     */
    private TransporterHostInfo getProxyTransporterInfo(TransporterHost transporter) throws Exception {
        if (Boolean.TRUE.equals(transporter.getIsProxyTransporter())) {
            return null;
        } else {
            return PluginDtoHelperService.toPluginType(transporter.getProxyTransporterFromDeploymentInfo(gr));
        }
    }

    private PluginEventListener createPluginEventListener(BasicAccountInfo accountInfo, Savepoint savepoint, BackupObject sourceBackup, String targetStorageVid, TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        return new MigrationPluginEventListener(
                EventConstants.SOURCE.BACKUP_REPO_MIGRATION, EventConstants.ACTIVITY.BACKUP_REPO_MIGRATION,
                migratePluginEventIntegration, alerter, accountInfo, savepoint,
                sourceBackup, targetStorageVid, sourceTransporter, targetTransporter, null);
    }

    /**
     * Only BackupRepository storages are supported; anything else throws
     * FeatureNotSupportedException.
     */
    private PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(backupObjectStorage, false);
        }
        throw new FeatureNotSupportedException("Backup object storage unsupported");
    }

    /**
     * Produces the source metadata the plugin receives. It carries the savepoint's expiration
     * date, the uuid of the federated repository looked up from the savepoint's federated
     * repository id as the migrating repository, and the prepared encryption info.
     */
    private byte[] editSourceMetadata(Savepoint savepoint, BackupEncryptionInfo backupEncryptionInfo) {
        BackupRepository federatedRepository = gr.get(BackupRepository.class, savepoint.getFederatedRepositoryId());
        String migratingDependUuid = federatedRepository.getUuid();

        EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint)
                .setExpired(savepoint.getExpirationDate())
                .setMigratedByFederatedRepositoryUuid(migratingDependUuid)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        return savepointService.editSavepointMetadata(request);
    }

    /**
     * Only BackupRepository storages have a transporter here; anything else throws, which
     * preparePluginCall passes on.
     */
    protected TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return  ((BackupRepository)backupObjectStorage).getTransporterHost();
        } else {
            throw new FeatureNotSupportedException("Storage is invalid");
        }
    }

    /**
     * Reads the GENERIC_TASK load booked for the given transporter. Example: with loads only for
     * transporter 5 and a source transporter of 7, it logs the map as an error and returns 1.
     */
    private int getDisksToProcess(Map<Long, LoadDetailsHolder> allocatedLoad, long transporterId) {
        LoadDetailsHolder loadDetailsHolder = allocatedLoad.get(transporterId);
        if (loadDetailsHolder == null) {
            alerter.l7error("services.jobrunner.jo.action.backup.sp.no.allocated.load",
                    transporterId,
                    new SerializationUtils.PrettyPrintingMap(allocatedLoad).toString());
            return DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING;
        }
        return loadDetailsHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
    }

    /**
     * Maps the copy result onto a migration response. For a failure, the retry flag is kept, and
     * federatedErrorHandingService decides the federated reason and whether the target repository
     * is involved. Those values drive handleRetryMigrateSavepoint. Any result other than OK,
     * FAILED or STOPPED throws.
     */
    protected RunRepositoryMigrationResponse createResponse(RunDataCopyResponse original, BackupRepository targetStorage) {
        RunRepositoryMigrationResponse response;
        switch (original.getResult()) {
            case OK:
                response = RunRepositoryMigrationResponse.succeeded();
                break;
            case FAILED:
                response = RunRepositoryMigrationResponse
                        .failed(original.getRetry())
                        .setReason(original.getReason())
                        .setFederatedRepositoryReason(federatedErrorHandingService.getFederatedRepositoryReason(original.getPluginEventId(), original.getReason(), targetStorage))
                        .setRelatedToTargetRepository(federatedErrorHandingService.isErrorRelatedToTargetRepository(original.getPluginEventId(), original.getPluginEventRole()))
                        .setTargetTransporterConnectionFailure(isTargetTransporterConnectionFailure(original));
                break;
            case STOPPED:
                response = RunRepositoryMigrationResponse.stopped();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }
        return response;
    }

    /**
     * True when exception analysis already flagged a target connection failure, or when the plugin
     * event is error12 or error13 raised for a target role.
     */
    private boolean isTargetTransporterConnectionFailure(RunDataCopyResponse response) {
        NotificationService.ID id = response.getPluginEventId();
        NotificationService.JOB_ROLE role = response.getPluginEventRole();
        return response.isMigrationTargetTransporterConnectionFailure()
                || ((id == NotificationService.ID.error12 || id == NotificationService.ID.error13) && isTargetRole(role));
    }

    /**
     * Detects two more target connection failures from the plugin exception: error18 with a lost
     * target host, or novpn2 with a proxy connection, timeout or protocol reason. Anything that is
     * not an ActionException is false. A role hint naming a non-target role rules it out.
     * Otherwise the event role decides, and the hint role is used only when the event role is
     * null. Example: no event role, no hint, so isTargetRole(null) is false.
     */
    private boolean isAdditionalTargetConnectionFailure(NotificationService.ID id,
                                                        NotificationService.JOB_ROLE eventRole,
                                                        Exception exception) {
        if (!(exception instanceof ActionException)) {
            return false;
        }

        ActionException actionException = (ActionException) exception;
        ActionException.FailureReason reason = actionException.getReason();
        boolean targetDisconnect = id == NotificationService.ID.error18
                && reason == ActionException.FailureReason.TRANSPORTER_TARGET_HOST_LOST;
        boolean directConnectProxyFailure = id == NotificationService.ID.novpn2
                && (reason == ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION
                || reason == ActionException.FailureReason.TRANSPORTER_PROXY_HOST_TIMEOUT
                || reason == ActionException.FailureReason.TRANSPORTER_PROXY_PROTOCOL_ERROR);
        if (!targetDisconnect && !directConnectProxyFailure) {
            return false;
        }

        NotificationService.JOB_ROLE exceptionRole = actionException.getHint() instanceof RoleHint
                ? ((RoleHint) actionException.getHint()).getRole()
                : null;
        if (actionException.getHint() instanceof RoleHint && !isTargetRole(exceptionRole)) {
            return false;
        }
        return isTargetRole(eventRole != null ? eventRole : exceptionRole);
    }

    /**
     * Both the target itself and its transporter count as the target side.
     */
    private boolean isTargetRole(NotificationService.JOB_ROLE role) {
        return role == NotificationService.JOB_ROLE.TARGET
                || role == NotificationService.JOB_ROLE.TARGET_TRANSPORTER;
    }

    /**
     * Converts the plugin's call result into a copy response. A null result is a retryable
     * failure. Every response carries the last job state and the duration.
     */
    RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs,
                                                 JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            response = RunDataCopyResponse.failed(true).setReason(
                    Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty")
            );
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    PluginEventHolder pluginEvent = pluginResponse.getEvent();
                    // The event role is read only from PluginEventHolderImpl events; other event
                    // types give no role.
                    NotificationService.JOB_ROLE eventRole = pluginEvent instanceof PluginEventHolderImpl
                            ? ((PluginEventHolderImpl) pluginEvent).getRole()
                            : null;
                    // The reason text is the reason enum's name unless it is null or NONE.
                    // Otherwise it is the exception's description, or an empty string when there
                    // is no exception.
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry()).setReason(
                            (reasonInfo.getReason() != null && reasonInfo.getReason() != ExtendedCallResult.REASON.NONE)
                                    ? reasonInfo.getReason().name()
                                    : reasonInfo.getException() == null ? "" : Utils.getDescription(reasonInfo.getException())
                    ).setPluginEventId(pluginEvent != null ? pluginEvent.getOriginalId() : null)
                            .setPluginEventRole(eventRole)
                            .setMigrationTargetTransporterConnectionFailure(
                                    isAdditionalTargetConnectionFailure(pluginEvent != null ? pluginEvent.getOriginalId() : null,
                                            eventRole,
                                            reasonInfo.getException()));
                    break;
                case STOPPED:
                    // A stopped call keeps the plugin's retry flag.
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }
            // Only reached for non-null results. A null result leaves the plugin reason unset.
            response.setPluginReason(reasonInfo.getReason());
        }
        response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
        return response;
    }

    /**
     * Picks the target object and custom state for the plugin. When the member changed, the target
     * object is dropped if the new member is empty, and the custom state is kept only on a NORMAL
     * retry. Otherwise the context's custom state is used and no custom target uuid is given.
     */
    protected GetTargetInfoResponse getTargetInfo(
            RepositoryMigrationContext context,
            FederatedBackupState federatedBackupState,
            BackupObject targetItem
    ) {
        if (federatedBackupState != null
                && federatedBackupState.isChangeTargetMember()) {
            if (federatedBackupState.getBackupObjectUuidForEmptyMember() != null) {
                // An empty member has no copy of the object yet. The plugin is instead given the
                // object's uuid as the custom target backup uuid below.
                targetItem = null;
            }
            return new GetTargetInfoResponse()
                    .setTarget(targetItem)
                    .setCustomState(context.isNormalRetry() ? context.getCustomState() : null)
                    .setCustomTargetBackupUuid(federatedBackupState.getBackupObjectUuidForEmptyMember());
        } else {
            return new GetTargetInfoResponse()
                    .setTarget(targetItem)
                    .setCustomState(context.getCustomState())
                    .setCustomTargetBackupUuid(null);
        }
    }

    /**
     * With no failure reporter, a selection failure is raised as an alarm right away.
     */
    private FederatedBackupCopyState getFederatedBackupCopyState(BackupRepository targetFederatedBr,
                                                                 BackupObject targetBackupObject,
                                                                 Savepoint savepoint,
                                                                 boolean isFullBackup,
                                                                 FederatedBackupCopyState backupCopyState,
                                                                 List<Long> migratedRepositoryMemberIds,
                                                                 List<Long> excludedRepositoryIds)
            throws FederatedRepositoryMemberSelectorServiceException {
        return getFederatedBackupCopyState(targetFederatedBr, targetBackupObject, savepoint, isFullBackup,
                backupCopyState, migratedRepositoryMemberIds, excludedRepositoryIds, null);
    }

    /**
     * Asks the selector for a member and a space reservation, then fills the shared copy state
     * from the result. A failed selection raises an out-of-space or general migration error and
     * throws. The selection response is closed by the try-with-resources. The reservation taken
     * from it is released on failure in the finally below, or later through releaseTargetSpace.
     */
    private FederatedBackupCopyState getFederatedBackupCopyState(BackupRepository targetFederatedBr,
                                                                 BackupObject targetBackupObject,
                                                                 Savepoint savepoint,
                                                                 boolean isFullBackup,
                                                                 FederatedBackupCopyState backupCopyState,
                                                                 List<Long> migratedRepositoryMemberIds,
                                                                 List<Long> excludedRepositoryIds,
                                                                 Consumer<BasicEvent> selectionFailureReporter)
            throws FederatedRepositoryMemberSelectorServiceException {
        try (SelectFederatedRepositoryResponse selectionResponse = federatedRepositoryMemberSelectorService.selectAndReserveTargetRepositoryMember(
                targetFederatedBr,
                this::getSpaceRunnerName,
                savepoint,
                savepoint,
                savepoint,
                targetBackupObject,
                isFullBackup,
                excludedRepositoryIds)) {
            alerter.l7info(Options.prefixedBy(targetFederatedBr), "activity.backup.federated.repo.migration.sp.select.target.finish", savepoint.getUuid(), selectionResponse.toString());
            if (!selectionResponse.isSuccess()) {
                BackupObject sourceBo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                BackupRepository sourceMemberRepo = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                String reason = Lang.get("activity.backup.federated.repo.migration.sp.select.target.failed", targetFederatedBr.getName(), savepoint.getUuid(), selectionResponse.getReason());
                // An out-of-space result is reported as BackupMigrationError18 and any other
                // failure as BackupMigrationError12 with the composed reason. The event goes to
                // the reporter when one is given, otherwise it is alarmed here.
                BasicEvent failureEvent = selectionResponse.isOutOfSpace()
                        ? new BackupMigrationError18(sourceMemberRepo, sourceBo, targetFederatedBr)
                        : new BackupMigrationError12(sourceMemberRepo, sourceBo, reason);
                if (selectionFailureReporter != null) {
                    selectionFailureReporter.accept(failureEvent);
                } else {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, failureEvent);
                }
                throw new FederatedRepositoryMemberSelectorServiceException(reason);
            }

            if (backupCopyState == null) {
                backupCopyState = new FederatedBackupCopyState();
            }

            BackupRepository previousTargetRepository = backupCopyState.getTargetRepository();
            BackupRepository targetRepository = selectionResponse.getBackupRepository();
            // The member counts as changed when no target was chosen before, or when the backup
            // object is known and the new member's id differs. Example: previous member 3, new
            // member 3, so no change and no forced full copy.
            boolean changeTargetMember = previousTargetRepository == null || (targetBackupObject != null && (
                    !targetRepository.getId().equals(previousTargetRepository.getId())));
            // A changed member counts as empty when this run has not written to it and the backup
            // object has no savepoint whose actual repository is that member.
            boolean newTargetMemberIsEmpty = changeTargetMember
                    && !migratedRepositoryMemberIds.contains(targetRepository.getId())
                    && targetBackupObject.getSavepoints().stream().noneMatch(sp -> sp.getActualRepositoryId().equals(targetRepository.getId()));

            // False when there was no previous target, so the first selection never counts as a
            // transporter change.
            boolean isChangeTargetTransporter = changeTargetMember && previousTargetRepository != null
                    && !targetRepository.getTransporterHost().getId().equals(previousTargetRepository.getTransporterHost().getId());

            backupCopyState.setSpaceRequired(selectionResponse.getSpaceRequired())
                    .setChangeTargetTransporter(isChangeTargetTransporter)
                    .setFederatedRepository(targetFederatedBr)
                    .setTargetRepository(targetRepository)
                    .setChangeTargetMember(changeTargetMember)
                    .setBackupObjectUuidForEmptyMember(
                            targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null
                    ).addSelectedRepositoryIdHistory(targetRepository.getId())
                    .setRetryToSelectOtherTargetRepository(false)
                    .setAvailableMemberRemain(selectionResponse.getAvailableMemberRemain());
            backupCopyState.setSourceSavepoint(savepoint);
            // The reservation moves from the response into the state before the response is
            // closed. From here the state's releaseSpaceReservation frees it.
            backupCopyState.setSpaceReservation(selectionResponse.takeSpaceReservation());
            // The flag is set only after logging succeeds. If the log call throws, the finally
            // releases the reservation before the exception leaves.
            boolean stateReady = false;
            try {
                alerter.l7info(Options.prefixedBy(targetFederatedBr), "activity.backup.federated.repo.migration.sp.select.success", backupCopyState.toString());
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
     * Books one GENERIC_TASK unit on the target member's transporter, described with the
     * savepoint, object and repository names. The wait ends early when the savepoint's progress
     * listener reports a stop.
     */
    private AssignTransporterLoadResponse assignTransporterLoad(ProgressListener progressListener,
                                                                BackupRepository backupRepository,
                                                                BackupObject backupObject,
                                                                Savepoint savepoint) {
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return progressListener.isStopped();
            }
        };
        TransporterHost transporterHost = gr.reattach(backupRepository.getTransporterHost());
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(transporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(
                TransporterHost.LOAD_TYPE.GENERIC_TASK, DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING)));

        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
                TRANSPORTER_LOAD_TIMEOUT, transportLoadStopListener,
                new RequestDescription(
                        Lang.get("services.backup.federated.operation.transporter.load.target.title",
                                savepoint.getName(), backupObject.getName(), backupRepository.getName()
                        ),
                        backupRepository.getId()
                ),
                false);

        return transporterService.assignTransporterNonJobLoad(loadRequest);
    }

    /**
     * Used after a target transporter failure. It runs member selection while holding the
     * federated reservation lock for this federated repository, inside gr.readAndReturn. Selection
     * failure events are collected instead of alarmed. Try-with-resources closes the lease before
     * the finally block runs, so those alarms are raised only after the lock is released.
     */
    private FederatedBackupCopyState selectReplacementMember(RepositoryMigrationContext context,
                                                             BackupRepository federatedRepository,
                                                             BackupObject backupObject,
                                                             Savepoint savepoint,
                                                             boolean fullBackup,
                                                             FederatedBackupCopyState backupCopyState,
                                                             List<Long> migratedMemberIds) throws Exception {
        List<BasicEvent> selectionFailures = new ArrayList<>(1);
        try (FederatedReservationLock.Lease ignored = FederatedReservationLock.acquire(
                FederatedRepositorySpaceUsageStatisticService.selectionKey(federatedRepository.getId()))) {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The previous target is passed through gr.reattach so its transporter can be
                    // compared with the new member's inside this closure.
                    if (backupCopyState.getTargetRepository() != null) {
                        backupCopyState.setTargetRepository(gr.reattach(backupCopyState.getTargetRepository()));
                    }
                    FederatedBackupCopyState selected = getFederatedBackupCopyState(
                            gr.reattach(federatedRepository),
                            gr.reattach(backupObject),
                            gr.reattach(savepoint),
                            fullBackup,
                            backupCopyState,
                            migratedMemberIds,
                            new ArrayList<>(context.getExcludedRepositoryIds()),
                            selectionFailures::add);
                    // The selected member's transporter host is passed to gr.initialize, because
                    // manageTargetTransporterLoad reads its id after this closure returns.
                    gr.initialize(selected.getTargetRepository().getTransporterHost());
                    return (T) selected;
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            for (BasicEvent event : selectionFailures) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, event);
            }
        }
    }

    /**
     * Raises the deferred BackupMigrationError20 for a target member that failed with a
     * transporter connection error. The failed target is cleared even when the event cannot be
     * built because the failed member, the source or the backup object is missing. Nothing happens
     * when no failed target is pending.
     */
    void reportPendingTargetFailover(RepositoryMigrationContext context,
                                     BackupRepository source,
                                     BackupObject backupObject) throws Exception {
        Long failedId = context.getFailedTargetRepositoryId();
        if (failedId == null) {
            return;
        }
        BackupMigrationError20 event = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository failedTarget = gr.get(BackupRepository.class, failedId);
                BackupRepository attachedSource = gr.reattach(source);
                BackupObject attachedBackup = gr.reattach(backupObject);
                return (T) (failedTarget == null || attachedSource == null || attachedBackup == null
                        ? null
                        : new BackupMigrationError20(attachedSource, attachedBackup, failedTarget,
                        context.getFailedTargetRepositoryReason()));
            }
        });
        context.clearFailedTarget();
        if (event != null) {
            alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, event);
        }
    }

    /**
     * Closes the plugin job of the request kept in the context. Before closing, the job's target
     * object is set to the given backup object and its custom state to the context's, and the same
     * listeners used for the run are passed along. Errors are logged, not thrown. Callers clear
     * the kept request themselves.
     */
    public void closeLastPluginCall(RepositoryMigrationContext context, BackupObject backupObject) throws JobRunnerException {
        try {
            RunDataCopyRequest runDataCopyRequest = context.getLastRunRequest();
            if (runDataCopyRequest == null || runDataCopyRequest.getPluginRequest() == null) {
                return;
            }

            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();

            Job pluginJob = pluginRequest.getJob();
            if (pluginJob != null && backupObject != null) {
                ((BackupCopyJobImpl) pluginJob)
                        .setTargetBackupObject(new JobObjectInfo(backupObject.getUuid(), backupObject.getName()));
            }

            if (pluginJob instanceof StatefulJob) {
                ((StatefulJob) pluginJob).setCustomState(context.getCustomState());
            }

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
            CloseJobRequest closeJobRequest = new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener());
            pluginJobService.close(closeJobRequest);
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    /**
     * Decides how a failed savepoint attempt continues and performs the pause and counter updates
     * for it. NONE is returned at once after a selection failure, a response not continued to
     * other backups, or a stop. Target transporter failures try NORMAL first, then FEDERATED.
     * Other target-related failures only try FEDERATED, and the rest only NORMAL. Any exception,
     * including an interrupted sleep, leaves wrapped in a RuntimeException.
     */
    private RepositoryMigrationContext.RETRY_TYPE handleRetryMigrateSavepoint(RepositoryMigrationContext context,
            FederatedBackupCopyState backupCopyState,
            BackupRepository federatedMember,
            BackupObject backupObject,
            Savepoint savepoint,
            RunRepositoryMigrationResponse response,
            DateTime startedDate) {
        try {
            if (context.isTargetSelectionFailed()
                    || !response.isContinueToOtherBackups()
                    || response.isStopped()) {
                return RepositoryMigrationContext.RETRY_TYPE.NONE;
            }
            boolean isFederatedErrorRelated = response.isRelatedToTargetRepository();
            // Values come back in the order asked for. Only index 0 (retry count), 1 (interval in
            // minutes) and 3 (retry on critical errors) are read below.
            List<String> settings = settingsService.getValues("system.job.run.retry.count",
                    "system.job.run.retry.interval",
                    "system.job.run.lock.source.vm",
                    "system.job.run.retry.critical.errors");
            // Integer.parseInt throws on a missing or non-numeric value, and the catch at the end
            // rethrows that wrapped in a RuntimeException.
            final int maxRetryCount = Integer.parseInt(settings.get(0));
            final int retryIntervalMinutes = Integer.parseInt(settings.get(1));
            // With the check count < 3 - 1, at most two FEDERATED retries happen. Example: counts
            // 0 and 1 allow one, and count 2 does not.
            final int maxRetryFederated = 3;
            boolean retryCriticalErrors = settings.get(3) != null && Boolean.parseBoolean(settings.get(3));
            long retryInMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);
            long retryInMsForFederatedError = federatedRetryDelayMs;
            boolean hasAvailableMemberRemain = backupCopyState.hasAvailableMemberRemain();
            // A FEDERATED retry for a target-related error also needs at least one member left to
            // choose from the last selection.
            boolean canRetryFederatedRepository = (context.getRetryFederatedCount() < (maxRetryFederated - 1)) && hasAvailableMemberRemain;

            RepositoryMigrationContext.RETRY_TYPE retryType = RepositoryMigrationContext.RETRY_TYPE.NONE;
            alerter.l7info("activity.backup.federated.repo.migration.sp.retry.checking", savepoint.getUuid(), maxRetryCount, maxRetryFederated, retryInMs, retryInMsForFederatedError, response.toString(), context.toString());
            // A target transporter failure first retries on the same member. When the NORMAL
            // retries are used up, it moves on under the federated count limit alone, without the
            // remaining-member check.
            if (response.isTargetTransporterConnectionFailure()) {
                if (((response.isRetry() || retryCriticalErrors) && context.getRetryCount() < maxRetryCount)) {
                    retryType = RepositoryMigrationContext.RETRY_TYPE.NORMAL;
                } else if (context.getRetryFederatedCount() < (maxRetryFederated - 1)) {
                    retryType = RepositoryMigrationContext.RETRY_TYPE.FEDERATED;
                }
            } else if (isFederatedErrorRelated) {
                if (canRetryFederatedRepository) {
                    retryType = RepositoryMigrationContext.RETRY_TYPE.FEDERATED;
                }
            } else if ((response.isRetry() || retryCriticalErrors) && context.getRetryCount() < maxRetryCount) {
                retryType = RepositoryMigrationContext.RETRY_TYPE.NORMAL;
            }

            alerter.l7info("activity.backup.federated.repo.migration.sp.retry.finish", savepoint.getUuid(), retryType);
            switch (retryType) {
                case NORMAL:
                    // Example: an attempt that started 45 seconds ago reports 45 in the retry
                    // event, next to the planned delay in milliseconds.
                    int secondSpent = Seconds.secondsBetween(startedDate, DatetimeUtils.getCurrentDatetime()).getSeconds();
                    alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, new FederatedBackupMigrationRetryEvent(federatedMember, secondSpent, retryInMs, response.getFederatedRepositoryReason()));
                    // The interval setting is in minutes. Example: 5 gives 300000 ms of sleep
                    // before the counter is raised.
                    Thread.sleep(retryInMs);
                    context.increaseRetry();
                    break;
                case FEDERATED:
                    if (response.isTargetTransporterConnectionFailure()) {
                        // For a transporter failure the failed member is stored. The next attempt
                        // picks a replacement through selectReplacementMember and raises the
                        // failover event in reportPendingTargetFailover. Other failures raise
                        // BackupMigrationError20 right away.
                        context.setFailedTargetRepositoryId(backupCopyState.getTargetRepository().getId());
                        context.setFailedTargetRepositoryReason(response.getFederatedRepositoryReason());
                    } else {
                        alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION, new BackupMigrationError20(federatedMember, backupObject, backupCopyState.getTargetRepository(), response.getFederatedRepositoryReason()));
                    }
                    Thread.sleep(retryInMsForFederatedError);
                    context.increaseRetryFederated();
                    // Moving to another member restarts the NORMAL retry budget for that member.
                    context.setRetryCount(0);
                    break;
                default:
                    break;
            }
            return retryType;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns AUTO only when compression is licensed and the target transporter exists and differs
     * from the source; otherwise NONE.
     */
    private JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode, TransporterHost targetNode)  {
        boolean canUseCompression = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
        boolean useCompression = canUseCompression && targetNode != null && !targetNode.getId().equals(sourceNode.getId());

        return useCompression
                ? JobConstants.NETWORK_ACCELERATION_MODE.AUTO
                : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Transfer encryption is on only when licensed and the target transporter exists and differs
     * from the source's.
     */
    boolean isUseEncryptionMode(TransporterHost sourceNode, TransporterHost targetNode) {
        boolean canUseEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_ENCRYPTION, false);
        return canUseEncryption && targetNode != null && !targetNode.getId().equals(sourceNode.getId());
    }

    /**
     * Finds an earlier target savepoint to use as the base for an incremental copy. It keeps those
     * of the target object's savepoints that sit on the target member and were created before the
     * source savepoint, and returns the last of them in list order. Example: with members'
     * savepoints created at 1:00 and 2:00 and a source savepoint from 3:00, listed in that order,
     * the 2:00 one is returned. No target object, or no match, gives null.
     */
    private Savepoint getPreviousSavepoint(final Savepoint savepointToAdd, final GetTargetInfoResponse targetInfo,
                                           final BackupRepository targetStorage) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() {
                Savepoint previousSavepoint = null;
                BackupObject targetItem = gr.reattach(targetInfo.getTarget());
                List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.<Savepoint>emptyList();
                for (Savepoint targetSavepoint : targetSavepoints) {
                    if (targetStorage.getId().equals(targetSavepoint.getActualRepositoryId())) {
                        if (targetSavepoint.getCreated().isBefore(savepointToAdd.getCreated())) {
                            previousSavepoint = targetSavepoint;
                        }
                    }
                }

                return (T) previousSavepoint;
            }
        });
    }
}
