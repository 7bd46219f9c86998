/*
 * Fronts backup repository, backup object and savepoint work: most public methods hand a request
 * to one injected operation bean and wrap any failure in BackupServiceException. Requests marked
 * async are queued through enqueue as named tasks that run under the current user or the system
 * account and report back only through request.success or request.failure, so async callers get
 * null or nothing. The class itself holds the multi-step flows: removing backup objects with
 * children and emptied FiJob members, bounded re-attach of maintenance-detached repositories, self
 * backup upload and download, repair follow-up that compares corrupted savepoint counts before and
 * after maintenance, locked refresh and data checks, usage totals and per-type license checks.
 */
package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesRequest;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.RepositoryMaintenanceResult;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.core.dto.BackupRepositoryInfo;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError266;
import com.company.product.services.backup.core.event.EventError290;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.event.RansomwareScanMarkAsClean;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.AccountBackupObjectOperation;
import com.company.product.services.backup.core.operation.AccountBackupSavepointOperation;
import com.company.product.services.backup.core.operation.AttachRepositoryOperation;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectOperation;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.DetachRepositoryOperation;
import com.company.product.services.backup.core.operation.DiscoverAllRepositoriesOperation;
import com.company.product.services.backup.core.operation.DiscoverRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageBackupLockingOperation;
import com.company.product.services.backup.core.operation.ManageFederatedRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageSavepointOperation;
import com.company.product.services.backup.core.operation.RecalculateScheduleRetentionOperation;
import com.company.product.services.backup.core.operation.ReloadRepositorySchedulesOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.RemoveRepositoryOperation;
import com.company.product.services.backup.core.operation.RunBackupObjectVerificationOperation;
import com.company.product.services.backup.core.operation.RunFederatedRepositoryMigrationOperation;
import com.company.product.services.backup.core.operation.RunRepairBackupObjectOperation;
import com.company.product.services.backup.core.operation.RunRepairRepositoryOperation;
import com.company.product.services.backup.core.operation.RunRepositoryMaintenanceOperation;
import com.company.product.services.backup.core.operation.RunSpaceReclaimRepairOperation;
import com.company.product.services.backup.core.operation.SetImmutableSavepointOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.FiJobRepairBaselineService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionContainer;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageException;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps no fields of its own besides the injected beans and one constant, so all state it reads or
 * changes lives in the objects it loads and the services it calls.
 */
@Service
public class BackupService {
    /**
     * Receives the info, warning, error and alarm output of the methods below; failures that
     * helper methods swallow are reported only through this alerter.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Supplies repository queries and flag updates, including the stored corrupted-savepoint count
     * that the standalone space-reclaim repair flow records before maintenance and clears after a
     * successful run.
     */
    @Autowired
    private BackupRepositoryService repositoryService;

    /**
     * Stores per-repository baseline snapshots of corrupted savepoint counts; the repair flows
     * load, capture and complete them to decide after maintenance whether repository metadata must
     * be reverted.
     */
    @Autowired
    private FiJobRepairBaselineService fiJobRepairBaselineService;

    @Autowired
    private BackupDiscoveryService backupDiscoveryService;

    /**
     * Gate entered by checkBackupObjectDataBeforeRun before a data check; the Runnable returned by
     * enter must be run to leave the gate again.
     */
    @Autowired
    private BackupObjectDataCheckGateService backupObjectDataCheckGateService;

    /**
     * Queue behind enqueue; every async request handled in this class runs as a task on it.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    /**
     * Checked for existing locks before automatic re-attach and maintenance restarts, and used to
     * release the lock containers obtained through the lock methods below.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private DiscoverRepositoryOperation discoverRepositoryOperation;

    @Autowired
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;

    @Autowired
    private AttachRepositoryOperation attachRepositoryOperation;

    @Autowired
    private DetachRepositoryOperation detachRepositoryOperation;

    @Autowired
    private RemoveRepositoryOperation removeRepositoryOperation;

    @Autowired
    private ManageRepositoryOperation manageRepositoryOperation;

    @Autowired
    private ManageFederatedRepositoryOperation manageFederatedRepositoryOperation;

    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    @Autowired
    private AccountBackupObjectOperation accountBackupObjectOperation;

    @Autowired
    private AccountBackupSavepointOperation accountBackupSavepointOperation;

    @Autowired
    private RemoveBackupObjectOperation removeBackupObjectOperation;

    @Autowired
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;

    @Autowired
    private DiscoverAllRepositoriesOperation discoverAllRepositoriesOperation;

    @Autowired
    private ManageBackupLockingOperation manageBackupLockingOperation;

    @Autowired
    private BulkRemoveBackupObjectOperation bulkRemoveBackupObjectOperation;

    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;

    @Autowired
    private RunBackupObjectVerificationOperation runBackupObjectVerificationOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private ManageSavepointOperation manageSavepointOperation;

    @Autowired
    private RecalculateScheduleRetentionOperation recalculateScheduleRetentionOperation;

    @Autowired
    private SetImmutableSavepointOperation setImmutableSavepointOperation;

    @Autowired
    private RunRepairRepositoryOperation runRepairRepositoryOperation;

    @Autowired
    private RunRepairBackupObjectOperation runRepairBackupObjectOperation;

    @Autowired
    private RunSpaceReclaimRepairOperation runSpaceReclaimRepairOperation;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private RunFederatedRepositoryMigrationOperation runFederatedRepositoryMigrationOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private IctService ictService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;

    /**
     * The three source-readiness methods below only forward to this guard and add no handling of
     * their own.
     */
    @Autowired
    private BackupSourceReadinessGuard backupSourceReadinessGuard;

    /**
     * Passes along unchanged whatever BackupServiceException the guard raises for the backup
     * object and its effective savepoint; the next two methods are the bulk and the boolean forms
     * of the same check.
     */
    public void assertSourceReady(@N BackupObject bo, @N Savepoint effectivePoint) throws BackupServiceException {
        backupSourceReadinessGuard.assertSourceReady(bo, effectivePoint);
    }

    public void assertSourcesReady(Collection<BackupSourceReadinessGuard.SourceRef> sources) throws BackupServiceException {
        backupSourceReadinessGuard.assertSourcesReady(sources);
    }

    public boolean isSourceReady(@N BackupObject bo, @N Savepoint effectivePoint) {
        return backupSourceReadinessGuard.isSourceReady(bo, effectivePoint);
    }

    /**
     * Returns true as soon as one repository is ready for use, that is isNotReadyForUse is false;
     * with no repositories at all, or only unready ones, the result is false.
     */
    public boolean isConfigured() {
        List<BackupRepository> allRepositories = gr.getAll(BackupRepository.class);

        for (BackupRepository br : allRepositories) {
            if (!br.isNotReadyForUse()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create, open, update and rollback go straight to ManageRepositoryOperation without a try
     * block, so its own BackupServiceException reaches the caller unchanged.
     */
    public BackupRepository create(CreateBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.create(request);
    }

    public BackupRepository open(OpenBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.open(request);
    }

    public BackupRepository update(UpdateBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.update(request);
    }

    public void rollback(BackupRepository br) throws BackupServiceException {
        manageRepositoryOperation.rollback(br);
    }

    /**
     * The canRemove overloads only ask and remove nothing. Repository checks go to
     * RemoveRepositoryOperation, optionally with federated member removal locks; backup object and
     * savepoint checks go to their own remove operations.
     */
    public OperationCheckResponse canRemove(BackupRepository br) throws BackupServiceException {
        return removeRepositoryOperation.canRemove(br);
    }

    public OperationCheckResponse canRemove(BackupRepository br, FederatedMemberTenantLockService.RemovalLocks removalLocks) throws BackupServiceException {
        return removeRepositoryOperation.canRemove(br, removalLocks);
    }

    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        return removeBackupObjectOperation.canRemove(bo);
    }

    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        manageSavepointOperation.updateSavepointInfo(request);
    }

    /**
     * Bulk retention and retention recalculation are called directly, without the async queue, and
     * return the SavepointRetentionResult built by their operations.
     */
    public SavepointRetentionResult applyBulkSavepointRetention(BulkSavepointRetentionRequest request) throws BackupServiceException {
        return manageSavepointOperation.applyBulkSavepointRetention(request);
    }

    public SavepointRetentionResult recalculateSavepointsRetention(RecalculateSavepointRetentionRequest request) throws BackupServiceException {
        return recalculateScheduleRetentionOperation.recalculate(request);
    }

    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        return removeBackupObjectSavepointOperation.canRemove(bo, sp);
    }

    /**
     * Shared async pattern: when isAsync is set, the operation runs later on a queued task and
     * this method returns at once; the outcome reaches the request's success or failure callback,
     * never the caller. When not async, the operation runs here, and any Throwable from it, as
     * well as a failure to queue, is rethrown wrapped in BackupServiceException.
     */
    public void discover(final DiscoverBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                // The name shown for the queued task is the localized text of this key, resolved
                // at queueing time inside enqueue.
                enqueue("services.backup.repo.task.discovery.name", (factory) -> {
                    try {
                        this.discoverRepositoryOperation.run(request);
                        // success is called only after run returns normally; a Throwable from run
                        // goes to failure instead, so exactly one of the two callbacks fires per
                        // queued task.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.discoverRepositoryOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async and wrapping pattern as discover, using DiscoverAllRepositoriesOperation and its
     * own task name.
     */
    public void discoverAll(final DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.discovery.all.name", (factory) -> {
                    try {
                        this.discoverAllRepositoriesOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.discoverAllRepositoriesOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async pattern; checkAndRemoveFiJobRepoMember relies on it by sending an async destroy
     * request for a FiJob member that has no backup objects left.
     */
    public void remove(final RemoveBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.destroy.name", (factory) -> {
                    try {
                        this.removeRepositoryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.removeRepositoryOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async pattern for the detach operation's plain run.
     */
    public void detach(final DetachBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.detach.name", (factory) -> {
                    try {
                        this.detachRepositoryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.detachRepositoryOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Differs from detach only in the operation method called,
     * stopDependentProcessesAndDetachRepository; both use the same detach task name, so the two
     * look alike in the task list.
     */
    public void stopDependentProcessesAndDetachRepository(final DetachBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.detach.name", (factory) -> {
                    try {
                        detachRepositoryOperation.stopDependentProcessesAndDetachRepository(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                detachRepositoryOperation.stopDependentProcessesAndDetachRepository(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async pattern; attachRepositoriesDetachedForMaintenance calls the attach operation
     * directly instead, so its re-attaches are never queued through here.
     */
    public void attach(final AttachBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.attach.name", (factory) -> {
                    try {
                        this.attachRepositoryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.attachRepositoryOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async pattern for a repository repair run by RunRepairRepositoryOperation.
     */
    public void repairRepository(final RepairBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.repair.br.name", (factory) -> {
                    try {
                        runRepairRepositoryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                runRepairRepositoryOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Same async pattern for repairing a single backup object.
     */
    public void repairBackupObject(final RepairBackupObjectRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.repair.bo.name", (factory) -> {
                    try {
                        runRepairBackupObjectOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                runRepairBackupObjectOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Unlike the other async wrappers, the member locks held for the repair are released in a
     * finally block on both paths, so they are freed whether run succeeds or throws.
     */
    public void repairSpaceReclaim(final RepairSpaceReclaimRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.repair.space.reclaim.name", (factory) -> {
                    try {
                        runSpaceReclaimRepairOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    } finally {
                        // Runs on the worker thread after success or failure has been reported, so
                        // in the async case the locks stay held until the queued task ends, not
                        // until this method returns.
                        runSpaceReclaimRepairOperation.releaseRepairMemberLocks(request);
                    }
                });
            } else {
                try {
                    // The synchronous path releases the locks before a failure from run reaches
                    // the outer catch and is wrapped.
                    runSpaceReclaimRepairOperation.run(request);
                } finally {
                    runSpaceReclaimRepairOperation.releaseRepairMemberLocks(request);
                }
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }

    }

    /**
     * Restores the repository metadata saved before a space-reclaim repair; used by the
     * repair-success flows, and unlike removeRepositoryMetadataBackup it leaves failures
     * unwrapped.
     */
    private void revertRepositoryMetadata(BackupRepository br) throws BackupServiceException {
        runSpaceReclaimRepairOperation.revertRepositoryMetadata(br);
    }

    /**
     * Discards the saved metadata once a repair result is accepted; any Throwable becomes
     * BackupServiceException, which the repair flows catch and log.
     */
    public void removeRepositoryMetadataBackup(BackupRepository br) throws BackupServiceException {
        try {
            runSpaceReclaimRepairOperation.removeRepositoryMetadataBackup(br);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Sets the out-of-space flag of a repository.
     */
    public void setOutOfSpace(BackupRepository br, boolean outOfSpace) throws BackupServiceException {
        try {
            // Any failure from the repository service, checked or unchecked, is wrapped so callers
            // handle a single exception type.
            repositoryService.setOutOfSpace(br, outOfSpace);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public enum REPO_ACTION {
        ATTACH, DETACH, SELF_HEAL, SPACE_RECLAIM, VERIFICATION;
    }

    /**
     * Delegates the pre-check for starting maintenance on a repository and returns the operation's
     * answer unchanged.
     */
    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        return runRepositoryMaintenanceOperation.canStartMaintenance(br);
    }

    /**
     * Used by restartSpaceReclaim, startSelfHealing and the repair follow-up flows; whether their
     * request runs here or on a queued task depends on each request's async flag, and only a
     * synchronous run has finished when this method returns.
     */
    public void startMaintenance(final StartMaintenanceRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.maintenance", (factory) -> {
                    try {
                        this.runRepositoryMaintenanceOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.runRepositoryMaintenanceOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns the operation's boolean directly and is never queued.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        return runRepositoryMaintenanceOperation.interruptSpaceReclaim(request);
    }

    /*
     * Re-attaches repositories detached for maintenance that are unlocked and licensed,
     * at most MAXIMUM_ATTACH_RETRY_COUNT times per repository.
     * */
    public void attachRepositoriesDetachedForMaintenance() throws BackupServiceException {
        try {
            // Only repositories that the repository service reports as detached by maintenance are
            // considered; other detached repositories are never re-attached here.
            Collection<BackupRepository> repositories = repositoryService.getDetachedByMaintenance();

            for (BackupRepository repository : repositories) {
                // A locked repository is skipped without touching its retry count, as is one whose
                // type is unlicensed or not listed in canAttachMaintenanceRepository, so neither
                // case uses up an attempt.
                if (lockService.isLocked(repository) || !canAttachMaintenanceRepository(repository)) {
                    continue;
                }

                // try to re-attach a removed maintenance repository no more than maximum allowed attempts
                int attachRetryCount = getRepositoryAttachRetryCount(repository);
                // Example with MAXIMUM_ATTACH_RETRY_COUNT 5: a stored count of 4 becomes 5, is
                // saved and the attach runs; a stored count of 5 becomes 6, exceeds the maximum
                // and is only logged. The exceeded count is not saved, so the stored value stays
                // at 5 and every later pass logs again.
                int currentRetryAttempt = ++attachRetryCount;
                int maximumAttempts = MAXIMUM_ATTACH_RETRY_COUNT;
                if (currentRetryAttempt > maximumAttempts) {
                    // maximum exceeded: log the last attempt failure and do nothing
                    alerter.l7info(Options.prefixedBy(repository),
                            "services.backup.repo.maintenance.reattach.max.retry",
                            currentRetryAttempt, maximumAttempts);
                    continue;
                }
                // increase and save the current retry count and perform re-attaching
                saveRepositoryAttachRetryCount(repository, attachRetryCount);
                alerter.l7info(Options.prefixedBy(repository),
                        "services.backup.repo.maintenance.reattach",
                        attachRetryCount);

                // The system-initiated request is silent and set to skip rather than fail when the
                // repository lock cannot be obtained.
                AttachBackupRepositoryRequest request = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
                        .setRunOnlyItSelf(true)
                        .setBr(repository)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                        .setSkipOnLockFail(true)
                        .setSilent(true);

                // Runs synchronously; a Throwable here leaves the loop and is wrapped, so later
                // repositories in the collection are not tried in that pass.
                attachRepositoryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Any failure while reading the state info, including a null state info, is logged and treated
     * as zero attempts so far.
     */
    private int getRepositoryAttachRetryCount(BackupRepository repository) {
        try {
            return repository.getStateInfo().getAttachRetryCount();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return 0;
    }

    /**
     * Updates the count on the state info and saves the repository; a failed save is only logged,
     * so the attach still proceeds with the new count unsaved.
     */
    private void saveRepositoryAttachRetryCount(BackupRepository repository, int attachRetryCount) {
        try {
            repository.getStateInfo().setAttachRetryCount(attachRetryCount);
            gr.save(repository);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Same async pattern, calling the maintenance operation's stop instead of run.
     */
    public void stopMaintenance(final StopMaintenanceRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.stop.maintenance", (factory) -> {
                    try {
                        this.runRepositoryMaintenanceOperation.stop(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.runRepositoryMaintenanceOperation.stop(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns null when async; the RemoveSavepointsResponse is only available from the synchronous
     * path.
     */
    public RemoveSavepointsResponse removeBackupObjectSavepoints(final RemoveSavepointsRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.sp.destroy.name", (factory) -> {
                    try {
                        this.removeBackupObjectSavepointOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
                return null;
            } else {
                return this.removeBackupObjectSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Both paths go through doRemoveBackupObject, so the child handling and the cleanup after
     * removal run the same way whether queued or not.
     */
    public void removeBackupObject(final RemoveBackupObjectRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.bo.destroy.name", (factory) -> {
                    try {
                        doRemoveBackupObject(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRemoveBackupObject(request);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private void doRemoveBackupObject(final RemoveBackupObjectRequest request) throws BackupObjectServiceException, BackupServiceException {
        BackupObject bo = request.getBo();
        // The hypervisor type is read before removal because the object may no longer exist
        // afterwards and the ICT run at the end needs it.
        CommonConstants.HvType hvType = bo.getHvType();
        boolean ignoreRansomwareExclusionItems = request.isIgnoreRansomwareExclusionItems();
        BackupRepository br = this.gr.reattach(bo.getRepository());
        // The object itself is checked first; if it may not be removed, nothing is removed,
        // children included, and only the refusal is logged.
        OperationCheckResponse canRemoveBackupResponse = this.canRemove(bo);
        if (canRemoveBackup(canRemoveBackupResponse, ignoreRansomwareExclusionItems)) {
            List<Long> removingFiJobMemberInfo = null;
            // FiJob member ids must be collected while the object and its savepoints still exist;
            // they feed removeRedundantFiJobRepositoryMember after removal.
            if (br.isFiJobRepository()) {
                removingFiJobMemberInfo = this.getRemovingFiJobMemberInfo(CollectionUtils.arl(bo));
            }
            // With child uuids, each child found in the same repository and allowed to be removed
            // joins one bulk removal with the parent; a child that is not found is skipped
            // silently, and a refused one is logged and left in place.
            if (!bo.getChildBackupObjectUuidList().isEmpty()) {

                List<BackupObject> list = new ArrayList<>();
                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = backupObjectService.getBoByUuidAndRepository(uuid, br);
                    if (null != childBo) {
                        OperationCheckResponse canRemoveChildBackup = this.canRemove(childBo);
                        if (canRemoveBackup(canRemoveChildBackup, ignoreRansomwareExclusionItems)) {
                            list.add(childBo);
                        } else {
                            this.alerter.l7info("common.cannot.remove.backupObject", new Object[]{canRemoveChildBackup.toString()});
                        }
                    }
                }

                // The parent is appended after all allowed children, so it is last in the bulk
                // request.
                list.add(bo);
                RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
                // Only a destroying request whose remove action is REMOVE_JOB takes the
                // job-removal variant of the bulk run; every other combination uses the plain bulk
                // run.
                if (request.isDestroy() && request.getRemoveAction() == BackupObject.REMOVE_ACTION.REMOVE_JOB) {
                    this.bulkRemoveBackupObjectOperation.runForJobRemoval(serviceRequest);
                } else {
                    this.bulkRemoveBackupObjectOperation.run(serviceRequest);
                }
            } else {
                // Without children the single-object operation receives the original request
                // unchanged, with its own flags.
                this.removeBackupObjectOperation.run(request);
            }

            // A null from reattach after removal triggers the cleanup below; a non-null result
            // skips FiJob member removal and both ICT runs.
            bo = this.gr.reattach(bo);
            if (bo == null) {
                this.removeRedundantFiJobRepositoryMember(removingFiJobMemberInfo);
                this.runIctAfterDeleteBackupObjectSavepoint(hvType);
                try {
                    // The exclusion-item ICT runs with hypervisor type NONE, and its failure is
                    // only logged, so the removal itself still counts as done.
                    this.ictService.runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NONE));
                } catch (Throwable t) {
                    this.alerter.error(t);
                }
            }
        } else {
            this.alerter.l7info("common.cannot.remove.backupObject", new Object[]{canRemoveBackupResponse.toString()});
        }
    }

    /**
     * Overrides a refusal only when ignoreRansomwareExclusionItems is set and every blocking item
     * is a RansomwareExclusionObject or RansomwareExclusionContainer. Example: blocking items
     * [exclusion object, exclusion container] pass, while adding any other kind of item keeps the
     * refusal. An empty blocking list also passes, because allMatch on an empty stream returns
     * true.
     */
    private boolean canRemoveBackup(OperationCheckResponse response, boolean ignoreRansomwareExclusionItems) {
        boolean canRemove = response.isCanProceed();
        if (!canRemove && ignoreRansomwareExclusionItems) {
            boolean isAllRansomwareExclusionItemsRelated = response.getBlockingItems().stream()
                    .map(item -> item instanceof RansomwareExclusionObject || item instanceof RansomwareExclusionContainer)
                    .allMatch(condition -> condition);
            if (isAllRansomwareExclusionItemsRelated) {
                // blocking items that are all RansomwareExclusionObject and/or RansomwareExclusionContainer are ignored
                canRemove = true;
            }
        }
        return canRemove;
    }

    /**
     * Runs the scan through readAndReturn and takes the first savepoint's actual repository id as
     * the member holding each object. Example: objects of FiJob repository 3 whose first
     * savepoints sit in members 7, 7 and 9 give [7, 9]; an id equal to 3, a null id, an empty
     * savepoint list or a non-FiJob repository adds nothing.
     */
    public List<Long> getRemovingFiJobMemberInfo(List<BackupObject> backupObjects) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Long> repositoryMemberIds = new ArrayList<>();
                    for (BackupObject bo : backupObjects) {
                        BackupObject localBo = gr.reattach(bo);
                        BackupRepository br = localBo.getRepository();
                        if (!br.isFiJobRepository()) {
                            continue;
                        }
                        List<Savepoint> savepoints = localBo.getSavepoints();
                        if (savepoints == null || savepoints.isEmpty()) {
                            continue;
                        }
                        Long fiJobRepoMemberId = savepoints.getFirst().getActualRepositoryId();
                        if (fiJobRepoMemberId == null) {
                            continue;
                        }
                        // Duplicates are dropped with a linear contains check, so each member id
                        // appears once, in order of first appearance.
                        if (br.getId().equals(fiJobRepoMemberId) || repositoryMemberIds.contains(fiJobRepoMemberId)) {
                            continue;
                        }
                        repositoryMemberIds.add(fiJobRepoMemberId);
                    }
                    return (T) repositoryMemberIds;
                }
            });
        } catch (Throwable t) {
            // Any failure, including a backup object that no longer reattaches, yields an empty
            // list after logging, so callers then remove no members.
            this.alerter.error(t);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Null or empty input does nothing; each candidate is checked on its own, and
     * checkAndRemoveFiJobRepoMember catches its own errors, so one bad id does not stop the
     * others.
     */
    private void removeRedundantFiJobRepositoryMember(List<Long> fiJobMemberCandidates) {
        try {
            if (fiJobMemberCandidates == null || fiJobMemberCandidates.isEmpty()) {
                return;
            }
            fiJobMemberCandidates.forEach(this::checkAndRemoveFiJobRepoMember);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * A member is removed only when its federated parent is a FiJob repository, it is itself a
     * FiJob member and no backup objects of the parent remain on it. Example: a remaining count of
     * 1 keeps the member; a count of 0 queues an async destroy.
     */
    public void checkAndRemoveFiJobRepoMember(Long fiJobRepositoryMemberId) {
        try {
            BackupRepository fiJobMember = this.gr.get(BackupRepository.class, fiJobRepositoryMemberId);
            BackupRepository fiJobRepository = this.gr.get(BackupRepository.class, fiJobMember.getFederatedRepositoryId());
            if (!fiJobRepository.isFiJobRepository() || !fiJobMember.isFiJobRepositoryMember()) {
                return;
            }
            long totalRemainingBo = backupObjectService.getCountByFederatedRepositoryMember(fiJobRepository, fiJobRepositoryMemberId);
            if (totalRemainingBo > 0) {
                return;
            }
            // The removal is queued with destroy set and USER initiator, so this method returns
            // before the member is gone and removal errors reach only the request's failure
            // callback.
            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest().setBackupRepository(fiJobMember).setDestroy(true);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            this.remove(request);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Returns null when async; uploadSelfBackup reads getBo from the result, so it depends on the
     * synchronous path.
     */
    public AccountBackupObjectResponse accountBackupObject(final AccountBackupObjectRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.bo.create.name", (factory) -> {
                    try {
                        this.accountBackupObjectOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
                return null;
            } else {
                return this.accountBackupObjectOperation.run(request);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns null when async; uploadSelfBackup uses the savepoint from a synchronous run as the
     * target for encryption info.
     */
    public AccountBackupObjectSavepointResponse accountBackupObjectSavepoint(final AccountBackupObjectSavepointRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.repo.task.sp.create.name", (factory) -> {
                    try {
                        this.accountBackupSavepointOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
                return null;
            } else {
                return this.accountBackupSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * The lock methods return a LockContainer whose areAllGranted must be checked, as
     * refreshBackupObject and checkBackupObjectDataBeforeRun do, and which is later handed to
     * unlockBackupResources.
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockBackupRepositoryForProcessing(br, owner, exclusive, bindToThread, lockReason);
    }

    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockBackupObjectForProcessing(bo, owner, exclusive, bindToThread, lockReason);
    }

    public LockContainer lockBackupObjectWithoutMembersForProcessing(BackupObject bo, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockBackupObjectWithoutMembersForProcessing(bo, owner, bindToThread, lockReason);
    }

    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockSavepointForProcessing(sp, bo, owner, exclusive, bindToThread, lockReason);
    }

    public LockContainer lockSavepointForFlrSession(Savepoint sp, BackupObject bo, LockOwner owner) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockSavepointForFlrSession(sp, bo, owner);
    }

    public LockContainer lockSavepointForGuestItemRecoverySession(Savepoint sp, BackupObject bo, LockOwner owner) throws BackupServiceException {
        return this.manageBackupLockingOperation.lockSavepointForGuestItemRecoverySession(sp, bo, owner);
    }

    /**
     * Null is accepted so finally blocks can call it without a check; an unlock failure is logged
     * and never thrown, so it cannot hide an earlier exception.
     */
    public void unlockBackupResources(LockContainer locks) {
        if (locks == null) {
            return;
        }
        try {
            this.lockService.unlock(locks);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * These repository lookups only forward to the repository service and wrap any failure in
     * BackupServiceException.
     */
    public List<BackupRepository> getAssignedRepositories(TransporterHost th) throws BackupServiceException {
        try {
            return this.repositoryService.getAssignedRepositories(th);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost th) throws BackupServiceException {
        try {
            return this.repositoryService.getRepositoriesReferencedBy(th);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupRepository> getCreatingRepositories() throws BackupServiceException {
        try {
            return this.repositoryService.getCreatingRepositories();
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Collecting builds the removal list without removing anything; the bulk removal itself is a
     * separate call.
     */
    public CollectBackupObjectRemoveListResponse collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequest request)
            throws BackupServiceException {
        try {
            return this.bulkRemoveBackupObjectOperation.collect(request);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public CollectSavepointRemoveListResponse collectSavepointRemoveList(CollectSavepointRemoveListRequest request)
            throws BackupServiceException {
        try {
            return this.bulkRemoveBackupObjectSavepointOperation.collectList(request);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void removeBulkBackupObjects(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        try {
            // Mirrors the cleanup of doRemoveBackupObject for bulk removal: member ids are taken
            // before the bulk run and emptied FiJob members are removed after it. There is no ICT
            // run here, and the member count check inside checkAndRemoveFiJobRepoMember decides
            // what is removed.
            List<Long> removingFiJobMemberInfo = this.getRemovingFiJobMemberInfo(request.getBackupObjects());
            this.bulkRemoveBackupObjectOperation.run(request);
            this.removeRedundantFiJobRepositoryMember(removingFiJobMemberInfo);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void removeBulkBackupObjectSavepoints(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        try {
            // Bulk savepoint removal runs without any FiJob member cleanup.
            this.bulkRemoveBackupObjectSavepointOperation.run(request);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Check only; returns the verification operation's answer for the backup object.
     */
    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        return this.runBackupObjectVerificationOperation.canStartBackupObjectVerification(bo);
    }

    /**
     * Same async pattern as discover for the verification operation's run;
     * stopBackupObjectVerification below uses its stop.
     */
    public void startBackupObjectVerification(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.object.task.verification", (factory) -> {
                    try {
                        this.runBackupObjectVerificationOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.runBackupObjectVerificationOperation.run(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public void stopBackupObjectVerification(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.object.task.stop.verification", (factory) -> {
                    try {
                        this.runBackupObjectVerificationOperation.stop(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } else {
                this.runBackupObjectVerificationOperation.stop(request);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Package-private hooks that reload or drop the scheduled work of one repository;
     * removeSchedules takes only the id, so it can be called without a repository object.
     */
    void reloadSchedules(BackupRepository br) {
        reloadRepositorySchedulesOperation.run(br);
    }

    void removeSchedules(Long backupRepositoryId) {
        reloadRepositorySchedulesOperation.removeSchedules(backupRepositoryId);
    }

    /**
     * Failures are handled per repository: a conversion error or a BackupDiscoveryServiceException
     * is logged and the loop goes on; other exception types thrown by destroy are not caught here.
     */
    void removeAllTenantData() {
        List<BackupRepository> repos = this.gr.getAll(BackupRepository.class);
        // Collect the plugin repositories first, then destroy them
        List<PluginBackupRepository> pbrs = new ArrayList<>(repos.size());
        for (BackupRepository br : repos) {
            try {
                // In multitenancy mode, repositories assigned to a tenant are skipped
                if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultiTenantUtils.isAssignedRepository(br)) {
                    continue;
                }
                pbrs.add(PluginDtoHelperService.toPluginType(this.gr, br, false));
            } catch (Exception e) {
                this.alerter.error(e);
            }
        }

        for (PluginBackupRepository pbr : pbrs) {
            try {
                this.backupDiscoveryService.destroyBackupRepository(pbr);
            } catch (BackupDiscoveryServiceException e) {
                this.alerter.error(e);
            }
        }
    }

    /**
     * Uploads a file through the discovery service and then records the result: a new backup
     * object is accounted when none with the uuid exists, otherwise only the newest savepoint is
     * added to the existing one.
     */
    public void uploadSelfBackup(UploadSelfBackupRequest request) throws BackupServiceException {
        try {
            BackupRepository br = gr.reattach(request.getBackupRepository());
            // A detached repository is refused before anything is uploaded.
            if (!br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            // Without a backup object in the request, the repository uuid serves as the backup
            // uuid, so such uploads all resolve to the one backup object carrying that uuid.
            String backupUuid = request.getBackupObject() == null ? br.getUuid() : request.getBackupObject().getUuid();
            com.company.product.services.backup.discovery.call.UploadSelfBackupRequest createRequest = new com.company.product.services.backup.discovery.call.UploadSelfBackupRequest()
                    .setBackupRepository(request.getBackupRepository())
                    .setBackupUuid(backupUuid)
                    .setFile(request.getFile())
                    .setProgressListener(request.getProgressListener())
                    .setMetadata(request.getMetadata());

            UploadSelfBackupResponse response = backupDiscoveryService.uploadSelfBackup(createRequest);

            // Accounting happens only for an OK result that carries a backup object; other results
            // go straight to the result check at the end.
            if (response.getResult() == REPOSITORY_RESULT.OK && response.getBackupObject() != null) {
                AccountBackupObjectRequest accountBackupObjectRequest = new AccountBackupObjectRequest().setBackup(
                        response.getBackupObject()).setBr(request.getBackupRepository());

                // The lookup by uuid decides between accounting a new backup object and adding a
                // savepoint to the existing one.
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, new Object[]{"uuid", backupUuid});
                Savepoint targetSavepoint = null;
                if (bo == null) {
                    AccountBackupObjectResponse accountBackupObjectResponse = accountBackupObject(accountBackupObjectRequest);
                    bo = accountBackupObjectResponse.getBo();
                    targetSavepoint = accountBackupObjectResponse.getBo().getLastSavepoint();
                } else {
                    List<? extends AbstractPluginSavepoint> savepoints = response.getBackupObject().getSavepoints();
                    // The last element of the returned savepoint list is taken as the newest; an
                    // empty list makes get throw, which ends as BackupServiceException.
                    AbstractPluginSavepoint latestSavepoint = savepoints.get(savepoints.size() - 1);
                    AccountBackupObjectSavepointRequest accountBackupObjectSavepointRequest = new AccountBackupObjectSavepointRequest()
                            .setBo(bo)
                            .setSp(latestSavepoint)
                            .setActualTargetStorage(request.getBackupRepository());
                    AccountBackupObjectSavepointResponse accountBackupObjectSavepointResponse = accountBackupObjectSavepoint(accountBackupObjectSavepointRequest);
                    if (accountBackupObjectSavepointResponse.getSp() != null) {
                        targetSavepoint = accountBackupObjectSavepointResponse.getSp();
                    }
                }
                // Encryption details are saved only when the metadata carries encryption info with
                // a non-null hash and a target savepoint was found; the state read afterwards is
                // only logged.
                BackupEncryptionInfo backupEncryptionInfo = request.getMetadata().getBackupEncryptionInfo();
                boolean isValidEncryptionInfo = backupEncryptionInfo != null && backupEncryptionInfo.getHash() != null;
                if (isValidEncryptionInfo && targetSavepoint != null) {
                    // The savepoint is linked to the backup object id before its encryption info
                    // is saved.
                    targetSavepoint.setBackupObjectSavepointId(bo.getId());
                    this.savepointEncryptionOptionsService.saveEncryptionInfoSelfBackup(targetSavepoint,
                            backupEncryptionInfo.getSalt(),
                            backupEncryptionInfo.getIv(),
                            backupEncryptionInfo.getHash(),
                            request.getProtectionPasswordId());

                    CheckEncryptionStateResponse encryptionStateResponse = this.savepointEncryptionOptionsService.getSavepointEncryptionState(targetSavepoint);
                    Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();

                    alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail",
                            targetSavepoint.getName(),
                            targetSavepoint.getUuid(),
                            spEncryptionState.getOne().name(),
                            spEncryptionState.getTwo().name());
                }
            }

            // OK and CALL_STOPPED both count as success; any other result throws with the result's
            // text, and the outer catch wraps that exception once more.
            if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED)) {
                throw new BackupServiceException(String.valueOf(response.getResult()));
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupRepository> getRepositoriesByTenant(Tenant tenant) throws BackupServiceException {
        try {
            // Matches repositories whose tenant attribute equals the given tenant; a null tenant
            // is passed to the query as-is.
            return gr.getMultipleByAttribute(BackupRepository.class, null, "tenant", tenant);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns the ids of repositories assigned to any tenant other than the given one.
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(Long tenantId) throws BackupServiceException {
        try {
            ArrayList<FilterCriterion> criteria = new ArrayList<FilterCriterion>();
            criteria.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
            // With an invalid id only the not-null criterion applies, so every tenant-assigned
            // repository is returned. Example: repositories of tenants A and B and one without
            // tenant give B's id for A's id, and A's and B's ids for an invalid id.
            if (ValidationUtils.isValidId(tenantId)) {
                Tenant tenant = gr.get(Tenant.class, tenantId);
                criteria.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NEQ, tenant));
            }

            List<BackupRepository> list = gr.getList(BackupRepository.class, Filter.create(criteria)).getList();
            // A null or empty result list gives a new empty list rather than null.
            return CollectionUtils.isNotNullAndNotEmpty(list) ? list.stream().map((r) -> r.getId()).collect(Collectors.toList()) : Lists.newArrayList();
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Resolves the savepoint's backup object and repository, refuses a detached repository, and
     * downloads without a progress listener. OK and CALL_STOPPED are accepted; any other result is
     * thrown and wrapped again by the outer catch.
     */
    public void downloadSelfBackup(DownloadSelfBackupRequest request) throws BackupServiceException {
        try {
            Savepoint sp = gr.reattach(request.getSavepoint());
            BackupObject bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            BackupRepository br = gr.reattach(bo.getRepository());
            if (!br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest downloadRequest = new com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest()
                    .setBackupRepository(br)
                    .setBackupUuid(bo.getUuid())
                    .setSavepointUuid(sp.getUuid())
                    .setTargetFile(request.getTargetFile())
                    .setProgressListener(null);

            RepositoryCallResponse response = backupDiscoveryService.downloadSelfBackupFile(downloadRequest);

            if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED)) {
                throw new BackupServiceException(String.valueOf(response.getResult()));
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupObject> getSelfBackupObject(BackupRepository backupRepository) {
        return this.backupObjectService.getSelfBackupObject(backupRepository);
    }

    public boolean hasSelfBackupObject(BackupRepository br) {
        return this.backupObjectService.hasSelfBackupObject(br);
    }

    public long getSelfBackupCount() throws BackupServiceException {
        try {
            return this.backupObjectService.getSelfBackupCount();
        } catch (BackupObjectServiceException e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Every async path goes through here: the task runs as the current account, or as the system
     * account when there is no current user. Only a failure to queue reaches the caller; the
     * closures report their own failures.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();
        if (!accountInfo.hasUser()) {
            accountInfo = BasicAccountInfo.createSystem();
        }

        this.taskExecutorService.queue(Lang.get(taskNameKey), accountInfo, closure);
    }

    /**
     * Restarts work automatically only when the repository is not locked and still exists; errors
     * are logged, never thrown.
     */
    void checkAndRestartMaintenance(Long id) {
        try {
            if (lockService.isLocked(ResourceConstants.TYPE.BACKUP_REPOSITORY, id)) {
                return;
            }

            BackupRepository br = gr.get(BackupRepository.class, id);

            if (br == null) {
                return;
            }

            // Example: spaceReclaimInterrupted true restarts space reclaim even on an inconsistent
            // repository; with it false, consistent false, maintenanceInterrupted false and
            // selfHealDesired true, self-healing starts; any other combination does nothing.
            if (br.getStateInfo().getSpaceReclaimInterrupted()) {
                restartSpaceReclaim(br);
            } else if (!br.getStateInfo().getConsistent()
                    && !br.getStateInfo().getMaintenanceInterrupted()
                    && br.getMaintenanceInfo().getSelfHealDesired()) {
                startSelfHealing(br);
            }

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Queues an async system maintenance run with space reclaim, carrying over the stored
     * interruptSpaceReclaim flag. The restart message is logged only for a repository ready for
     * use, and a failure to queue is only logged.
     */
    private void restartSpaceReclaim(BackupRepository repository) {
        try {
            Boolean interruptSpaceReclaim = repository.getStateInfo().getInterruptSpaceReclaim();
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(repository)
                    .setSpaceReclaim(true)
                    .setInterruptSpaceReclaim(interruptSpaceReclaim)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

            startMaintenance(request);

            if (!repository.isNotReadyForUse()) {
                alerter.l7info("services.backup.repo.maintenance.restarted", repository.getName());
            }
        } catch (BackupServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Null is ignored. Queues an async system self-healing run, with the same logging rules as
     * restartSpaceReclaim.
     */
    void startSelfHealing(BackupRepository repository) {
        if (repository == null) {
            return;
        }

        try {
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(repository)
                    .setSelfHealing(true)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

            startMaintenance(request);
            if (!repository.isNotReadyForUse()) {
                alerter.l7info("services.backup.repo.self.healing.started", repository.getName());
            }

        } catch (BackupServiceException e) {
            alerter.error(e);
        }
    }

    public CollectSupportInformationForBackupRepositoriesResponse collectSupportInformationForBackupRepositories() throws BackupServiceException {
        try {
            // Copies only capacity, free space, type and data storage type of each repository, in
            // name order, into the support response.
            List<com.company.product.services.backup.repository.model.BackupRepository> repositories = this.gr.getAllSortedByName(com.company.product.services.backup.repository.model.BackupRepository.class);
            List<BackupRepositoryInfo> repositoryInfoList = new ArrayList<>();
            for (com.company.product.services.backup.repository.model.BackupRepository backupRepository : repositories) {
                BackupRepositoryInfo backupRepositoryInfo = new BackupRepositoryInfo()
                        .setCapacity(backupRepository.getCapacity())
                        .setFree(backupRepository.getFreeSpace())
                        .setType(backupRepository.getType())
                        .setDataStorageType(backupRepository.getDataStorageType());
                repositoryInfoList.add(backupRepositoryInfo);
            }
            return new CollectSupportInformationForBackupRepositoriesResponse(repositoryInfoList);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public List<BackupRepository> getAllRepositories() throws BackupServiceException {
        try {
            // Returns only repositories ready for use; the filter leaves out any with
            // isNotReadyForUse true, and the result is a new list.
            List<BackupRepository> allRepositories = this.gr.getAll(BackupRepository.class);
            return allRepositories.stream().filter(
                    (br) -> !br.isNotReadyForUse()
            ).collect(Collectors.toList());
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * The wrappers down to getSumStorageValues forward to the repository service and wrap any
     * failure.
     */
    public List<BackupRepository> getAvailableRepositories(GetAvailableRepositoriesRequest request) throws BackupServiceException {
        try {
            return repositoryService.getAvailableRepositories(request);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public int getAvailableRepositoryCount(GetAvailableRepositoryCountRequest request) throws BackupServiceException {
        try {
            return repositoryService.getAvailableRepositoryCount(request);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public int getSaasRepositoryCount() throws BackupServiceException {
        try {
            return repositoryService.getSaasRepositoryCount();
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public void getAvailableRepositories(IteratorCallback<BackupRepository> callback) throws BackupServiceException {
        try {
            repositoryService.getAvailableRepositories(callback);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws BackupServiceException {
        try {
            return repositoryService.getRepositoryStatus();
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public GetStorageStatisticResponse getSumStorageValues() throws BackupServiceException {
        try {
            return repositoryService.getSumStorageValues();
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Streams the backup objects of a repository, and below the savepoints of a backup object,
     * into the caller's callback.
     */
    public void getByRepository(BackupRepository backupRepository, IteratorCallback<BackupObject> callback) throws BackupServiceException {
        try {
            backupObjectService.getByRepository(backupRepository, callback);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public void getByBackupObject(BackupObject backupObject, IteratorCallback<Savepoint> callback) throws BackupServiceException {
        try {
            backupObjectService.getSavepoints(backupObject, callback);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * A missing repository is ignored; otherwise its viewed time is set to now and saved.
     */
    public void updateLastViewed(Long id) throws BackupServiceException {
        try {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            if (backupRepository != null) {
                backupRepository.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(backupRepository);
            }
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupServiceException {
        try {
            this.backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Finds the repositories assigned to the tenant with the given uuid. When the tenant is
     * enabled, totals come instead from the repositories whose masterTenantVid is one of those
     * repositories' vids, read as the system within that tenant; otherwise the assigned
     * repositories are summed directly. With none assigned, both totals are zero.
     */
    public CollectTenantUsageBackupRepositoriesResponse collectTenantUsageStatistic(CollectTenantUsageBackupRepositoriesRequest request) throws BackupServiceException {
        try {
            List<BackupRepository> brs = gr.getMultipleByAttribute(BackupRepository.class, Restriction.withAlias("tenant"), new Object[]{"tenant.uuid", request.getTenantUuid()});

            if (request.isTenantEnabled() && CollectionUtils.isNotNullAndNotEmpty(brs)) {
                List<String> brVids = brs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());

                return new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, brVids));
                        // This inner brs shadows the outer list; on this path only repositories
                        // matched by masterTenantVid are summed.
                        List<BackupRepository> brs = BackupService.this.gr.getList(BackupRepository.class, filter).getList();

                        return (T) extractUsageInfo(brs);
                    }
                }.runAsSystem(request.getTenantUuid());
            } else if (CollectionUtils.isNotNullAndNotEmpty(brs)) {
                return extractUsageInfo(brs);
            } else {
                return new CollectTenantUsageBackupRepositoriesResponse(BigInteger.valueOf(0L), BigInteger.valueOf(0L));
            }
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public CollectTenantUsageBackupRepositoriesResponse collectRemoteTenantUsageStatistic() throws BackupServiceException {
        try {
            // Sums the repositories that the repository service picks for storage statistics, with
            // the same skip rules as extractUsageInfo.
            List<BackupRepository> brs = this.repositoryService.getBackupRepositoryListForStorageStatistic();

            return extractUsageInfo(brs);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public void setImmutableSavepointObject(SetImmutableSavepointRequest request) throws BackupServiceException {
        try {
            // Runs synchronously and wraps any failure of the operation.
            this.setImmutableSavepointOperation.run(request);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Resets the repository's status to NONE, saves the state info and raises a persistent,
     * non-transient error alarm for the repository.
     */
    public void handleCorruptedRepairRepositoryAction(BackupRepository br) throws BackupServiceException {
        try {
            BackupRepository backupRepository = gr.reattach(br);
            StateInfo stateInfo = backupRepository.getStateInfo();
            stateInfo.setStatus(StateInfo.STATUS.NONE);
            gr.save(stateInfo);
            this.alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError266(br).setTransient(false));
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Same for one backup object: progress goes back to 0 and status to NONE before the persistent
     * alarm for the object and its repository is raised.
     */
    public void handleCorruptedRepairBackupObjectAction(BackupObject bo) throws BackupServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            BackupRepository br = gr.reattach(backupObject.getRepository());
            BackupObjectStateInfo stateInfo = backupObject.getStateInfo();
            stateInfo.setProgress(0);
            stateInfo.setStatus(BackupObjectStateInfo.STATUS.NONE);
            gr.save(stateInfo);
            this.alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError290(br, bo).setTransient(false));
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Queues follow-up maintenance after a repository repair: backup verification when
     * isVerifyBackupObject is true, self-healing otherwise, never space reclaim. It is
     * user-initiated, and failures are only logged.
     */
    public void handleRepairRepositorySuccess(BackupRepository br, final boolean isVerifyBackupObject) {
        try {
            br = gr.reattach(br);
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(!isVerifyBackupObject)
                    .setSpaceReclaim(false)
                    .setVerifyBackups(isVerifyBackupObject)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);
            this.startMaintenance(request);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Picks the follow-up after a space-reclaim repair; a repository that no longer exists throws
     * IllegalStateException to the caller, since this lookup sits outside any catch.
     */
    public void handleRepairSpaceReclaimSuccess(RepairSpaceReclaimRequest repairRequest, final boolean isVerifyBackupObject) {
        final BackupRepository br = this.requireRepairRepository(repairRequest.getRepositoryId());
        if (repairRequest.isFiJobRepository()) {
            handleFiJobRepairSuccess(br, repairRequest, isVerifyBackupObject);
            return;
        }
        handleStandaloneRepairSuccess(br, isVerifyBackupObject);
    }

    /**
     * Turns a missing repository into IllegalStateException so callers fail at once instead of
     * working on null.
     */
    private BackupRepository requireRepairRepository(Long repositoryId) {
        BackupRepository repository = this.gr.get(BackupRepository.class, repositoryId);
        if (repository == null) {
            throw new IllegalStateException("Repository no longer exists: " + repositoryId);
        }
        return repository;
    }

    /**
     * Three phases: settle a baseline for each member, run one maintenance on the parent that
     * records a state per member in result, then finish each member against its baseline and
     * reconcile the FiJob repair state.
     */
    private void handleFiJobRepairSuccess(BackupRepository parent, RepairSpaceReclaimRequest repairRequest,
                                          boolean verifyBackups) {
        RepositoryMaintenanceResult result = new RepositoryMaintenanceResult();
        Set<Long> baselineFailures = new HashSet<Long>();
        Map<Long, FiJobRepairBaselineService.Snapshot> baselineCounts =
                new HashMap<Long, FiJobRepairBaselineService.Snapshot>();
        for (Long memberId : repairRequest.getMemberRepositoryIds()) {
            try {
                BackupRepository member = requireRepairRepository(memberId);
                // A stored snapshot is reused as is; only a missing one is built from the legacy
                // count on the member's stats and, where needed, a fresh count.
                FiJobRepairBaselineService.Snapshot before = fiJobRepairBaselineService.load(memberId);
                if (before == null) {
                    Long legacy = member.getStats() == null ? null
                            : member.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair();
                    // Example: legacy 0 on the default member captures a baseline of 0 without
                    // counting. Legacy null with 4 corrupted savepoints counted captures 4. Legacy
                    // 2 with 4 counted passes both 4 and 2 to captureLegacy.
                    if (legacy != null && legacy.longValue() == 0L && member.isFiJobDefaultMember()) {
                        before = new FiJobRepairBaselineService.Snapshot(
                                fiJobRepairBaselineService.capture(memberId, 0L), null);
                    } else {
                        long measured = backupObjectService.getCorruptedSavepointCountInRepository(memberId);
                        before = legacy == null
                                ? new FiJobRepairBaselineService.Snapshot(
                                        fiJobRepairBaselineService.capture(memberId, measured), null)
                                : fiJobRepairBaselineService.captureLegacy(
                        memberId, measured, legacy.longValue());
                    }
                }
                baselineCounts.put(memberId, before);
            } catch (Throwable t) {
                // A member whose baseline could not be built is marked here and finished later as
                // FAILED, so its metadata is reverted without any baseline being used.
                baselineFailures.add(memberId);
                this.alerter.error(t);
            }
        }
        // One request for the parent carries the repair request and the shared result holder; the
        // initiator is SYSTEM, unlike handleRepairRepositorySuccess.
        StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                .setBr(parent)
                .setVerifyBackups(verifyBackups)
                .setSelfHealing(!verifyBackups)
                .setSpaceReclaim(false)
                .setInterruptSpaceReclaim(false)
                .setResult(result)
                .setRepairRequest(repairRequest)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        try {
            // A failed maintenance call is only logged; members then get whatever state result
            // holds.
            this.startMaintenance(request);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
        for (Long memberId : repairRequest.getMemberRepositoryIds()) {
            MaintenanceExecution.STATE publicState = baselineFailures.contains(memberId)
                    ? MaintenanceExecution.STATE.FAILED : result.getState(memberId);
            // Members with no recorded state are left untouched: no revert, no alarm and no
            // baseline completion.
            if (publicState == null) {
                continue;
            }
            try {
                finishRepositoryRepair(memberId, publicState,
                        baselineCounts.get(memberId), true);
            } catch (Throwable t) {
                this.alerter.error(t);
            }
        }
        try {
            // Reconciliation uses the parent's own id when it is a FiJob repository, otherwise its
            // federated repository id, and runs even when some members failed.
            repositoryService.reconcileFiJobRepairState(parent.isFiJobRepository()
                    ? parent.getId() : parent.getFederatedRepositoryId());
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Decides per repository whether to keep or revert the metadata changed by the repair. A state
     * other than SUCCEEDED reverts at once; SUCCEEDED still reverts when the corrupted savepoint
     * count grew past the baseline.
     */
    private void finishRepositoryRepair(Long repositoryId, MaintenanceExecution.STATE state,
                                        FiJobRepairBaselineService.Snapshot before, boolean fiJob) {
        BackupRepository member = this.requireRepairRepository(repositoryId);
        boolean revert = state != MaintenanceExecution.STATE.SUCCEEDED;
        boolean compared = false;
        if (!revert) {
            try {
                long after = backupObjectService.getCorruptedSavepointCountInRepository(repositoryId);
                // Example: baseline physicalCount 3 and 5 corrupted now gives revert; 3 now keeps.
                // With a legacy owner count of 2, an owner total of 3 also forces revert, since
                // both results are OR-ed.
                revert = before.physicalCount() < after;
                if (before.legacyOwnerCount() != null) {
                    long ownerAfter = backupObjectService.getCorruptedInfo(member).getTotalCorruptedSavepoint();
                    revert |= before.legacyOwnerCount() < ownerAfter;
                }
                compared = true;
            } catch (Throwable t) {
                this.alerter.error(t);
                // A failed comparison reverts but leaves compared false, so the baseline stays
                // uncompleted.
                revert = true;
            }
        } else {
            this.alerter.l7warn(Options.prefixedBy(member),
                    "services.backup.repo.space.reclaim.repair.verification.unsuccessful", state);
        }
        if (!revert) {
            // Keep path: the metadata backup is discarded, the baseline completed and
            // EventError154 alarms cleared, all in one try, so a failed discard leaves the
            // baseline and the alarms as they were.
            try {
                if (fiJob) {
                    runSpaceReclaimRepairOperation.removeFiJobMemberMetadataBackup(member);
                } else {
                    this.removeRepositoryMetadataBackup(member);
                }
                fiJobRepairBaselineService.complete(repositoryId);
                this.alerter.clearAlarmsForItem(member, EventError154.class);
            } catch (Throwable t) {
                this.alerter.error(t);
            }
            return;
        }
        try {
            if (fiJob) {
                runSpaceReclaimRepairOperation.revertFiJobMemberMetadata(member);
            } else {
                this.revertRepositoryMetadata(member);
            }
            // On revert the baseline is completed only after a successful comparison; a
            // non-SUCCEEDED state or a failed count leaves it stored.
            if (compared) {
                fiJobRepairBaselineService.complete(repositoryId);
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
        // EventError340 is raised on every revert, even when the revert itself failed and was only
        // logged.
        this.alerter.alarmError(EventConstants.SOURCE.BACKUP,
                new EventError340(member, this.brandingResolver));
    }

    /**
     * Used when a standalone repository already has a stored baseline: runs one system maintenance
     * pass with a result holder and finishes with fiJob false, so the whole-repository metadata is
     * removed or reverted. No recorded state means nothing is finished.
     */
    private void handlePendingPhysicalRepair(BackupRepository br,
                                             FiJobRepairBaselineService.Snapshot baseline,
                                             boolean verifyBackups) {
        RepositoryMaintenanceResult result = new RepositoryMaintenanceResult();
        StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                .setBr(br)
                .setVerifyBackups(verifyBackups)
                .setSelfHealing(!verifyBackups)
                .setSpaceReclaim(false)
                .setInterruptSpaceReclaim(false)
                .setResult(result)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        try {
            this.startMaintenance(request);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
        MaintenanceExecution.STATE state = result.getState(br.getId());
        if (state != null) {
            try {
                FiJobRepairBaselineService.Snapshot comparable = baseline;
                // The legacy owner count is kept when the repository is itself a FiJob repository
                // or a member whose federated parent is one; otherwise it is dropped and only
                // physicalCount decides.
                if (baseline.legacyOwnerCount() != null && !br.isFiJobRepository()) {
                    boolean sameFiOwnership = false;
                    if (br.isFiJobRepositoryMember()) {
                        sameFiOwnership = this.requireRepairRepository(br.getFederatedRepositoryId()).isFiJobRepository();
                    }
                    if (!sameFiOwnership) {
                        comparable = new FiJobRepairBaselineService.Snapshot(baseline.physicalCount(), null);
                    }
                }
                finishRepositoryRepair(br.getId(), state, comparable, false);
            } catch (Throwable t) {
                this.alerter.error(t);
            }
        }
    }

    /**
     * Without a stored baseline, the before count lives on the repository stats: it is recorded if
     * absent, maintenance runs, and the last execution state decides. SUCCEEDED compares the
     * stored count with the current total; any other state or any exception reverts.
     */
    private void handleStandaloneRepairSuccess(BackupRepository br, final boolean isVerifyBackupObject) {
        boolean shouldRevertMetadata;
        try {
            FiJobRepairBaselineService.Snapshot physical = fiJobRepairBaselineService.load(br.getId());
            if (physical != null) {
                handlePendingPhysicalRepair(br, physical, isVerifyBackupObject);
                return;
            }
            // The count is set only while still null, so a count left from an earlier run that did
            // not succeed is reused as the baseline.
            if (br.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair() == null) {
                RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);
                br = repositoryService.updateCorruptedSavepointCountBeforeSpaceReclaimRepair(br, (long) initiallyCorruptedInfo.getTotalCorruptedSavepoint());
            }
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(!isVerifyBackupObject)
                    .setSpaceReclaim(false)
                    .setVerifyBackups(isVerifyBackupObject)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            this.startMaintenance(request);
            // The outcome is read from the repository's last maintenance execution, which reflects
            // this run only if startMaintenance ran synchronously.
            MaintenanceExecution lastExecution = this.repositoryMaintenanceExecutionService.getLastExecution(br);
            if (lastExecution.getState().equals(MaintenanceExecution.STATE.SUCCEEDED)) {
                RepositoryCorruptedInfo corruptedInfo = this.backupObjectService.getCorruptedInfo(br);
                // Example: 2 corrupted before and 2 now keeps the changes; 2 before and 3 now
                // reverts.
                shouldRevertMetadata = br.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair() < corruptedInfo.getTotalCorruptedSavepoint();
                if (!shouldRevertMetadata) {
                    try {
                        this.removeRepositoryMetadataBackup(br);
                    } catch (Throwable t1) {
                        this.alerter.error(t1);
                    }
                    this.alerter.clearAlarmsForItem(br, EventError154.class);
                }
                // The stored before count is cleared after any SUCCEEDED run, reverted or not;
                // other outcomes leave it in place.
                this.repositoryService.updateCorruptedSavepointCountBeforeSpaceReclaimRepair(br, (Long) null);
            } else {
                this.alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.space.reclaim.repair.verification.unsuccessful",
                        lastExecution.getState());
                shouldRevertMetadata = true;
            }
        } catch (Throwable t) {
            this.alerter.error(t);
            shouldRevertMetadata = true;
        }
        // Reverting is attempted and the alarm raised even if the revert itself fails.
        if (shouldRevertMetadata) {
            try {
                revertRepositoryMetadata(br);
            } catch (Throwable t1) {
                this.alerter.error(t1);
            }
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError340(br, brandingResolver));
        }
    }

    /**
     * Without a callback the discovery refresh runs in its plain form; with one, resendUnwritten
     * is true and the callback is passed on.
     */
    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupServiceException {
        return refreshBackupObject(br, bo, null, false);
    }

    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo, StopCheckCallback stopCheckCallback) throws BackupServiceException {
        return refreshBackupObject(br, bo, stopCheckCallback, true);
    }

    private BackupObject refreshBackupObject(BackupRepository br, BackupObject bo, StopCheckCallback stopCheckCallback, boolean resendUnwritten) throws BackupServiceException {
        // Federated repositories return the object unchanged. Otherwise the object is locked
        // exclusively and bound to the thread; if not every lock is granted, the unrefreshed
        // object is returned after a log line, not an error.
        if (br.isFederatedRepository()) {
            //federated repository not supported in this operation
            return bo;
        }

        LockContainer lock = null;
        try {
            alerter.l7info("services.backup.object.refresh.start", bo.getName(), br.getName());
            LockOwner lockOwner = LockOwner.create(Lang.get("services.backup.repo.lock.bo.refresh"));
            lock = lockBackupObjectForProcessing(bo, lockOwner, true, true, LockingConstants.LOCK_REASON.REFRESH_BACKUP_OBJECT);
            if (!lock.areAllGranted()) {
                alerter.l7info("services.backup.object.refresh.cannot.lock", bo.getName(), br.getName());
                return bo;
            }

            // The corrupted-info snapshot is taken before the refresh so
            // checkAndNotifyCorruptedAlarm can compare afterwards; federated members get no
            // snapshot and so no alarm check.
            RepositoryCorruptedInfo initiallyCorruptedInfo = br.isFederatedRepositoryMember() ? null : this.backupObjectService.getCorruptedInfo(br);
            BackupObject refreshed = resendUnwritten
                    ? this.backupDiscoveryService.refreshBackupObject(br, bo, stopCheckCallback)
                    : this.backupDiscoveryService.refreshBackupObject(br, bo);
            if (initiallyCorruptedInfo != null) {
                this.backupDiscoveryService.checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, false);
            }

            return refreshed;
        } catch (Throwable t) {
            // Any failure is logged with both names and rethrown wrapped; the finally block still
            // releases the lock.
            alerter.l7error("services.backup.object.refresh.failed", bo.getName(), br.getName());
            throw new BackupServiceException(t);
        } finally {
            if (lock != null) {
                unlockBackupResources(lock);
            }
        }
    }

    /**
     * Data check run before other work that never throws: every skip or failure ends as a log
     * line. Order: enter the gate, lock, re-check the stop flag, then check; the finally block
     * undoes the lock and the gate.
     */
    public void checkBackupObjectDataBeforeRun(BackupRepository br, BackupObject bo, LockOwner lockOwner,
                                               LockingConstants.LOCK_REASON lockReason, BooleanSupplier stopped) {
        Runnable leaveGate = null;
        LockContainer lock = null;
        try {
            // Only incremental-with-full repositories that are neither federated nor federated
            // members are checked.
            if (!br.isIncrementalWithFullBackup() || br.isFederatedRepository() || br.isFederatedRepositoryMember()) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.skipped", bo.getName(), br.getName());
                return;
            }
            String transporterVersion = this.getRepositoryTransporterVersion(br);
            // The gate service decides from the transporter version whether the check may run; a
            // null version from getRepositoryTransporterVersion is passed to it unchanged.
            if (!BackupObjectDataCheckGateService.canCheckBesideBackups(transporterVersion)) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.transporter.old", bo.getName(), br.getName(), transporterVersion, "11.3.0.109172");
                return;
            }
            alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.start", bo.getName(), br.getName());
            // enter may wait, logging the waiting message through the callback, and stops waiting
            // when stopped reports true; a null result means the gate was not entered.
            leaveGate = this.backupObjectDataCheckGateService.enter(br,
                    () -> alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.waiting", bo.getName(), br.getName()),
                    stopped);
            if (leaveGate == null) {
                // Null from enter with stopped true is a stop; otherwise the gate was busy, and
                // the message shows the stale-holder timeout converted from milliseconds to
                // minutes.
                if (stopped.getAsBoolean()) {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.stopped", bo.getName(), br.getName());
                } else {
                    alerter.l7warn(Options.prefixedBy(bo), "services.backup.object.check.busy", bo.getName(), br.getName(),
                            TimeUnit.MILLISECONDS.toMinutes(BackupObjectDataCheckGateService.DEFAULT_STALE_HOLDER_MS));
                }
                return;
            }
            lock = this.lockBackupObjectForProcessing(bo, lockOwner, true, true, lockReason);
            if (!lock.areAllGranted()) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.cannot.lock", bo.getName(), br.getName());
                return;
            }
            // Stop is checked again after locking, because waiting for the gate and the lock can
            // take time.
            if (stopped.getAsBoolean()) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.object.check.stopped", bo.getName(), br.getName());
                return;
            }
            // The corrupted info is captured before the check so the alarm comparison afterwards
            // sees what the check changed; a non-OK result skips that comparison.
            RepositoryCorruptedInfo initiallyCorruptedInfo = this.backupObjectService.getCorruptedInfo(br);
            RepositoryCallResponse response = this.backupDiscoveryService.checkBackupObjectData(bo, br, ProgressListener.create(null));
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                alerter.l7warn(Options.prefixedBy(bo), "services.backup.object.check.failed", bo.getName(), br.getName(), String.valueOf(response));
                return;
            }
            this.backupDiscoveryService.checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, false);
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                // An InterruptedException has its thread interrupt flag restored before logging,
                // so code further up still sees the interrupt.
                Thread.currentThread().interrupt();
            }
            alerter.l7warn(Options.prefixedBy(bo), "services.backup.object.check.failed", bo.getName(), br.getName(), String.valueOf(t.getMessage()));
        } finally {
            // The lock is released first and the gate left last; each is undone only if it was
            // obtained.
            if (lock != null) {
                this.unlockBackupResources(lock);
            }
            if (leaveGate != null) {
                leaveGate.run();
            }
        }
    }

    /**
     * Returns null when the repository has no transporter host or the host has no runtime info.
     */
    private String getRepositoryTransporterVersion(BackupRepository br) throws Exception {
        return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() throws Exception {
                TransporterHost th = gr.reattach(br).getTransporterHost();
                RuntimeInfo runtimeInfo = th == null ? null : th.getRuntimeInfo();
                return runtimeInfo == null ? null : (T) runtimeInfo.getVersion();
            }
        });
    }

    public AbstractEvent getErrorAlarmRelatedToImmutableLockRepository(BackupRepository br, REPOSITORY_RESULT repositoryResult, boolean isJobRunning) {
        return manageRepositoryOperation.getErrorAlarmRelatedToImmutableLockRepository(br, repositoryResult, isJobRunning);
    }

    /**
     * Reads the boolean setting with default false, so the ICT run after savepoint removal happens
     * only when it is explicitly enabled.
     */
    public boolean canRemoveBackupObjectsUsedByJob() {
        return settingsService.getBooleanValue("system.repository.remove.backups.recoverypoints", false);
    }

    public void runIctAfterDeleteBackupObjectSavepoint(CommonConstants.HvType hvType) {
        // Only IctServiceException is caught and logged; a runtime exception from the settings
        // read or the ICT call passes through.
        try {
            if (this.canRemoveBackupObjectsUsedByJob()) {
                this.ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE, hvType));
            }
        } catch (IctServiceException e) {
            this.alerter.error(e);
        }
    }

    /**
     * For each counted repository, used storage adds stats.allocated, while allocated storage adds
     * free space and only for repositories with capacity; missing stats or values count as 0.
     * Example: a capacity repository with free 100 and allocated 40 adds 100 and 40; one without
     * capacity adds only 40 to used.
     */
    public CollectTenantUsageBackupRepositoriesResponse extractUsageInfo(List<BackupRepository> brs) {
        BigInteger allocatedBackupStorage = BigInteger.valueOf(0);
        BigInteger usedBackupStorage = BigInteger.valueOf(0);

        for (BackupRepository br : brs) {
            if (br.isFederatedRepositoryMember() || br.isNew()) { // skip federated member repositories and new repositories
                continue;
            }

            BackupRepositoryStats stats = br.getStats();
            BigInteger freeSpace = (stats != null && stats.getFreeSpace() != null)
                    ? BigInteger.valueOf(stats.getFreeSpace()) : BigInteger.valueOf(0);
            BigInteger allocated = (stats != null && stats.getAllocated() != null)
                    ? BigInteger.valueOf(stats.getAllocated()) : BigInteger.valueOf(0);

            if (br.hasCapacity()) {
                allocatedBackupStorage = allocatedBackupStorage.add(freeSpace);
            }

            usedBackupStorage = usedBackupStorage.add(allocated);
        }
        return new CollectTenantUsageBackupRepositoriesResponse(allocatedBackupStorage, usedBackupStorage);
    }

    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return this.backupObjectService.countVmTypes(vidList);
    }

    /**
     * Maps the repository type to its license property, with SAAS sharing the local one; any type
     * not listed, or a false canDo, blocks re-attach. Unlike checkRepositoryLicense, unlisted
     * types give false here, and DEDUPLICATION_APPLIANCE has its own case.
     */
    private boolean canAttachMaintenanceRepository(BackupRepository repository) {
        return switch (repository.getType()) {
            case SHARE -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS, true);
            case LOCAL, SAAS -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
            case NFS_SHARE -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS, true);
            case AMAZON_EBS -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS, true);
            case AMAZON_S3 -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3, true);
            case WASABI -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI, true);
            case BACKBLAZE -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE, true);
            case S3_COMPATIBLE -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE, true);
            case QUOBJECT -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_QUOBJECT, true);
            case DEDUPLICATION_APPLIANCE -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE, true);
            case AZURE_BLOB -> licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB, true);
            default -> false;
        };
    }

    public OperationCheckResponse getDependentJobs(List<String> repositoryVidList) throws JobServiceException {
        return manageRepositoryOperation.getDependentJobs(repositoryVidList);
    }

    /**
     * The two overloads differ only in the SaveCompletion passed on to the federated operation.
     */
    public BackupRepository createFederatedRepository(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {
        return manageFederatedRepositoryOperation.create(request);
    }

    public BackupRepository createFederatedRepository(CreateFederatedBackupRepositoryRequest request,
                                                      ManageFederatedRepositoryOperation.SaveCompletion completion) throws BackupServiceException {
        return manageFederatedRepositoryOperation.create(request, completion);
    }

    public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) throws BackupServiceException {
        try {
            // Forwards the member lookup and wraps any failure.
            return repositoryService.getAllFederatedRepositoryMember(federatedRepository);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    public void lockFederatedRepositoryMember(BackupRepository repository, boolean locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON reason) throws BackupServiceException {
        try {
            // Sets or clears the member lock with the given reason through the federated
            // operation; failures are wrapped.
            manageFederatedRepositoryOperation.lockFederatedRepositoryMember(repository, locked, reason);
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Always queued, with no synchronous path; the outcome reaches only the request's success or
     * failure callback.
     */
    public void migrateFederatedRepositoryMember(final MigrateFederatedRepositoryRequest request) throws BackupServiceException {
        try {
            enqueue("services.backup.repo.task.backup.migration", (factory) -> {
                try {
                    runFederatedRepositoryMigrationOperation.run(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Always queued, under the maintenance task name; a queueing failure is wrapped by the inner
     * catch and that exception wrapped again by the outer one.
     */
    public void stopFederatedRepositoryMemberMigration(final StopMigrateFederatedRepositoryRequest request) throws BackupServiceException {
        try {
            try {
                enqueue("services.backup.repo.task.maintenance", (factory) -> {
                    try {
                        this.runFederatedRepositoryMigrationOperation.stop(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }

                });
            } catch (Throwable t) {
                throw new BackupServiceException(t);
            }

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * For a federated repository, true when any member's transporter reports SaaS repository
     * support; otherwise the repository's own transporter decides. Any failure, such as a missing
     * transporter host or runtime info, is logged and gives false.
     */
    public boolean isTransporterHasSaasCapability(BackupRepository br) {
        try {
            if (br.isFederatedRepository()) {
                List<BackupRepository> members = getAllFederatedRepositoryMember(br);
                return members.stream().anyMatch(m -> m.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport());
            }
            return br.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport();
        } catch (Throwable t) {
            this.alerter.error(t);
            return false;
        }
    }

    public boolean isIncrementalWithFullBackup(Long backupRepositoryId) throws RepositoryServiceException {
        return repositoryService.isIncrementalWithFullBackup(backupRepositoryId);
    }

    public List<BackupObjectFields1> getBackupObjectFields1(List<String> boVidList) throws BackupServiceException {
        try {
            return this.backupObjectService.getBackupObjectFields1(boVidList);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Prefers the host's own direct connect type, then that of the proxy transporter found from
     * its deployment info; no host, no proxy or any failure gives null.
     */
    public TransporterHost.DIRECT_CONNECT_TYPE getDirectConnectTypeFromRepository(BackupRepository br) {
        try {
            if (br.getTransporterHost() == null)
                return null;

            TransporterHost.DIRECT_CONNECT_TYPE directConnectType = br.getTransporterHost().getDirectConnectType();
            if (directConnectType != null) {
                return directConnectType;
            }

            TransporterHost proxyTransporter = br.getTransporterHost().getProxyTransporterFromDeploymentInfo(this.gr);
            return proxyTransporter != null ? proxyTransporter.getDirectConnectType() : null;
        } catch (Throwable t) {
            this.alerter.error(t);
            return null;
        }
    }

    /**
     * Types without a case here return true, so an unlisted type, DEDUPLICATION_APPLIANCE
     * included, passes this license check.
     */
    public Boolean checkRepositoryLicense(BackupRepository br) {
        Boolean b;
        switch (br.getType()) {
            case SHARE:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS, true);
                break;
            case LOCAL:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
                break;
            case SAAS:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);
                break;
            case NFS_SHARE:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS, true);
                break;
            case AMAZON_EBS:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS, true);
                break;
            case AMAZON_S3:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3, true);
                break;
            case WASABI:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI, true);
                break;
            case BACKBLAZE:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE, true);
                break;
            case S3_COMPATIBLE:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE, true);
                break;
            case QUOBJECT:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_QUOBJECT, true);
                break;
            case AZURE_BLOB:
                b = licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB, true);
                break;
            default: {
                b = true;
            }
        }
        return b;
    }

    /**
     * Records a CLEAN scan log for the savepoint, stores it, attaches it to the savepoint's
     * ransomware info, emits an info event, and then removes every non-dismissed event whose
     * RELATEDVID2 is this savepoint's vid.
     */
    public void markRansomwareScanStatusAsClean(Long savepointId, String reason) throws BackupServiceException {
        try {
            alerter.l7info("services.savepoint.ransomware.scan.mark.as.clean", savepointId, reason);
            Savepoint savepoint = this.gr.get(Savepoint.class, savepointId);

            BackupObject backupObject = this.gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            BackupRepository backupRepository = this.gr.reattach(backupObject.getRepository());

            RansomwareScanLog scanLog = new RansomwareScanLog().setCleanReason(reason)
                    .setCreatedTime(DatetimeUtils.getCurrentDatetime())
                    .setSavepointRansomwareScanStatus(SavepointRansomwareScan.SCAN_STATUS.CLEAN.name());

            RansomwareScanLogStorageService.ScanContext scanContext = new RansomwareScanLogStorageService
                    .ScanContext().setTenantId(MultitenancyInfoService.getTenantIdentifier())
                    .setRepositoryUuid(backupRepository.getUuid())
                    .setBackupObjectId(backupObject != null ? backupObject.getId() : null)
                    .setSavepointId(savepoint.getId());

            String scanLogId;
            try {
                // A storage failure is logged and the log continues with a null scan log id, so
                // the savepoint is still marked clean.
                scanLogId = ransomwareScanLogStorageService.saveLog(scanContext, scanLog);
            } catch (RansomwareScanLogStorageException e) {
                alerter.error(e);
                scanLogId = null;
            }
            scanLog.setScanLogId(scanLogId);

            savepointRansomwareScanService.createSavepointRansomwareInfo(savepoint, scanLog);
            JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, backupObject.getHvType());
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new RansomwareScanMarkAsClean(backupObject.getName(), descriptor, reason));

            // remove Savepoint relevant event
            List<FilterCriterion> eventCris = Arrays.asList(FilterCriterion.create(EventFilter.DISMISSED.getField(), FilterCriterion.TYPE.EQ, false),
                    FilterCriterion.create(EventFilter.RELATEDVID2.getField(), FilterCriterion.TYPE.EQ, InventoryTypeService.toVid(savepoint)));
            List<Event> events = gr.getList(Event.class, Filter.create(eventCris)).getList();

            gr.remove(events);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Upper bound on re-attach attempts per maintenance-detached repository, compared against the
     * incremented stored count in attachRepositoriesDetachedForMaintenance.
     */
    public static final int MAXIMUM_ATTACH_RETRY_COUNT = 5;
}
