package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectCheckRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetFoldersResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.event.EventError103;
import com.company.product.services.backup.core.event.EventError186;
import com.company.product.services.backup.core.event.EventError391;
import com.company.product.services.backup.core.event.EventError471;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupRequest;
import com.company.product.services.backup.discovery.call.UploadSelfBackupResponse;
import com.company.product.services.backup.discovery.operation.DestroyBackupObjectSavepointsOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.FiJobRepairBaselineService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.S3RepositorySettingRules;
import com.company.product.services.backup.repository.S3VendorDetector;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnAllJobsResponse;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LogDump;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupDiscoveryService {

    /**
     * Caps how many entries go into the log summaries built in this class: the head of the backup
     * object list, the list sent to the dump logger, and the per-recovery-point lines logged when
     * a consumed size is fetched again. With 250 backup objects, only the first 100 are described.
     */
    private static final int LOG_SUMMARY_LIMIT = 100;

    /**
     * Empty arrays that startBackupObjectVerification passes to the maintenance listener when the
     * plugin never reported a backup object, so the state update still runs for that object with
     * no recovery points.
     */
    private static final String[] NO_SAVEPOINTS = {};
    private static final RepositoryMaintenanceRequest.MaintenanceListener.STATE[] NO_SAVEPOINT_STATES = {};

    /**
     * Main alerter for this service: progress logs, warnings, errors and alarms go through it. It
     * is also handed to the plugin log service built for each tenant.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Dump alerter: it receives the detailed backup object and recovery point listings, gated by
     * its logger level. It is the second alerter given to PluginLogServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Used only to write a backup object's lifecycle entry once the plugin has destroyed it
     * successfully.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private S3VendorDetector s3VendorDetector;

    /**
     * Consulted and updated only by updateRepositoryStats, around the statistics update.
     */
    @Autowired
    private FiJobRepairBaselineService fiJobRepairBaselineService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private GenericResolver gr;

    /**
     * Run after repository discovery and after a single backup object is discovered; failures of
     * these runs are logged and not thrown.
     */
    @Autowired
    private IctService ictService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Removes recovery points. init hands it this service's TenantLocal plugin service, so both
     * use the same per-tenant instance.
     */
    @Autowired
    private DestroyBackupObjectSavepointsOperation destroyBackupObjectSavepointsOperation;

    /**
     * Runs the bulk removal of recovery points that a state update or createOrUpdate reported as
     * not found.
     */
    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * Supplies the encryption info sent with an object lock request.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * The instance is used only for the enabled tenant list; the mode and tenant checks go through
     * static methods of the same class.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Used only to inactivate infected histories after an open.
     */
    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    /**
     * Holds one plugin RepositoryService per tenant. initialValue creates a universal plugin
     * instance with a plugin log service built on the main and dump alerters, then takes its
     * backup repository service. A PluginServiceException becomes an unchecked RuntimeException,
     * so the first lookup in a tenant fails outright instead of yielding null.
     */
    private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<>() {

        @Override
        protected RepositoryService initialValue() {
            try {
                final var pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                // The cast requires createPluginInstance to return a UniversalPlugin for the
                // UNIVERSAL type.
                final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getBackupRepositoryService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
            }
        }

    };

    /**
     * One lock object per repository id, created on demand by checkAndNotifyCorruptedAlarm. No
     * entries are removed in this class, so the map grows with each distinct repository id it
     * sees.
     */
    private final ConcurrentMap<Long, Object> corruptedAlarmMonitors = new ConcurrentHashMap<>();

    /**
     * Selects which plugin call initializeRepository makes. ATTACH and OPEN may also carry the
     * forced lock override; CREATE cannot.
     */
    private enum OPERATION {OPEN, CREATE, ATTACH}

    /**
     * Runs after injection, so the destroy operation holds the TenantLocal before any request can
     * reach it.
     */
    @PostConstruct
    private void init() {
        destroyBackupObjectSavepointsOperation.setPluginRepositoryService(pluginRepositoryService);
    }

    /**
     * Drops the current tenant's plugin service, so a later lookup in that tenant can build a
     * fresh plugin instance through initialValue.
     */
    public void handleTenantDisable() {
        pluginRepositoryService.remove();
    }

    /**
     * create and discover a new backup repository
     *
     * @param br backup repository to create
     * @param pl callback to notify about the progress
     * @return result of the creation
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse create(final BackupRepository br, final ProgressListener pl) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.create.start");

        try {
            // Runs before any plugin call. An exception from it ends in the catch below and is
            // logged under the create failure key.
            backupRepositoryService.checkBackupRepositoryPathInUse(br);

            final boolean doDiscoverBackups = allowDoDiscoverBackups(br);

            // Passes disableConsumed true and skipMetadataBackup true, so an existing metadata
            // backup does not stop a create. forceLockOverride defaults to false, and CREATE would
            // ignore it anyway.
            return initializeRepository(br, pl, OPERATION.CREATE, doDiscoverBackups, true, true);
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.create.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * import and discover a backup repository
     *
     * @param br backup repository to import
     * @param pl callback to notify about the progress
     * @return result of the import
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse open(final BackupRepository br, final ProgressListener pl) throws BackupDiscoveryServiceException {
        // Delegates with forceLockOverride false.
        return open(br, pl, false);
    }

    /**
     * import and discover a backup repository
     *
     * @param br backup repository to import
     * @param pl callback to notify about the progress
     * @return result of the import
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse open(final BackupRepository br, final ProgressListener pl, final boolean forceLockOverride) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.import.start");

        try {
            // Same path-in-use check as create, done before the plugin is called.
            backupRepositoryService.checkBackupRepositoryPathInUse(br);

            final boolean doDiscoverBackups = allowDoDiscoverBackups(br);

            // Open passes disableConsumed false and skipMetadataBackup false. If the plugin
            // reports a metadata backup, initializeRepository returns METADATA_BACKUP_EXISTS
            // without discovery. OPEN also makes discovery inactivate the repository's existing
            // infected histories.
            return initializeRepository(br, pl, OPERATION.OPEN, doDiscoverBackups, false, false, forceLockOverride);

        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.import.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * attach and discover a backup repository
     *
     * @param br backup repository to attach
     * @param pl callback to notify about the progress
     * @return result of the attach
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse attach(final BackupRepository br, final ProgressListener pl) throws BackupDiscoveryServiceException {
        // Same as the three-argument form with skipMetadataBackup false, so an existing metadata
        // backup is reported instead of being passed over.
        return attach(br, pl, false);
    }

    /**
     * attach and discover a backup repository
     *
     * @param br                  backup repository to attach
     * @param pl                  callback to notify about the progress
     * @param skipMetadataBackup  don't consider the existence of metadata backup as a problem
     * @return result of the attach
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse attach(final BackupRepository br, final ProgressListener pl, final boolean skipMetadataBackup) throws BackupDiscoveryServiceException {
        // Delegates with forceLockOverride false.
        return attach(br, pl, skipMetadataBackup, false);
    }

    /**
     * attach and discover a backup repository
     *
     * @param br                  backup repository to attach
     * @param pl                  callback to notify about the progress
     * @param skipMetadataBackup  don't consider the existence of metadata backup as a problem
     * @return result of the attach
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse attach(final BackupRepository br, final ProgressListener pl, final boolean skipMetadataBackup, final boolean forceLockOverride) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.attach.start");

        // Unlike create and open, attach runs no path-in-use check and has no catch of its own.
        // Failures are logged and wrapped inside initializeRepository.
        final boolean doDiscoverBackups = allowDoDiscoverBackups(br);

        // Passes disableConsumed true. Whether it stays true depends on the repository type and a
        // setting read in updateBackupRepository.
        return initializeRepository(br, pl, OPERATION.ATTACH, doDiscoverBackups, true, skipMetadataBackup, forceLockOverride);
    }

    /**
     * repair a backup repository
     *
     * @param br                          backup repository to repair
     * @param overwriteRepositoryMetadata overwrite current repository metadata
     * @param overwriteRecoveredBackupObject
     *                                    overwrite the recovered recovery point
     * @param deleteNonRecoverableObject
     *                                    if some recovery point is not recoverable, delete it and its backup object
     * @param pl                          callback to notify about the progress
     * @return result of the repair
     * @throws BackupDiscoveryServiceException if the operation fails
     */
    public RepositoryCallResponse repairRepository(
            final BackupRepository br,
            final boolean overwriteRepositoryMetadata,
            final boolean overwriteRecoveredBackupObject,
            final boolean deleteNonRecoverableObject,
            final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            // Built with desired values (useDesiredValues true), as the other repair and metadata
            // calls in this class are.
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));
            // Whole-repository repair: no backup object uuid is set, unlike repairBackupObject.
            // The three caller flags follow the two null arguments in the order overwrite
            // metadata, overwrite recovered object, delete non-recoverable object.
            final RepositoryRepairRequest request = new RepositoryRepairRequest(
                    pbr,
                    null,
                    null,
                    overwriteRepositoryMetadata,
                    overwriteRecoveredBackupObject,
                    deleteNonRecoverableObject
            );
            // Progress jumps to 40 before the blocking plugin call and to 100 after it; no
            // intermediate values come from the plugin here.
            pl.report(40);
            final RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);
            // Success or failure of the plugin call only picks the log key. The caller gets the
            // converted result and must check it, since a failed response is returned, not thrown.
            alerter.l7info(Options.prefixedBy(br),
                    response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed",
                    String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.repair.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * repair a backup repository's space reclaim
     *
     * @param br backup repository to repair
     * @param pl callback to notify about the progress
     * @return result of the repair
     * @throws BackupDiscoveryServiceException if the operation fails
     */
    public RepositoryCallResponse repairSpaceReclaim(final BackupRepository br, final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));
            // Space reclaim repair takes only the repository and two nulls. It reuses the
            // repository repair log keys, so the log does not tell the two repairs apart.
            final RepositoryRepairSpaceReclaimRequest request = new RepositoryRepairSpaceReclaimRequest(
                    pbr,
                    null,
                    null
            );
            pl.report(40);
            final RepositoryResponse response = pluginRepositoryService.get().repairSpaceReclaim(request);
            pl.report(100);
            alerter.l7info(Options.prefixedBy(br),
                    response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed",
                    String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.repair.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * repair a backup object and its recovery points
     *
     * @param br backup repository containing the object
     * @param bo backup object to repair
     * @param deleteNonRecoverableObject
     *           if no recovery point is recoverable, delete the backup object
     * @param pl callback to notify about the progress
     * @return result of the repair
     * @throws BackupDiscoveryServiceException if the operation fails
     */
    public RepositoryCallResponse repairBackupObject(
            final BackupRepository br,
            final BackupObject bo,
            final boolean deleteNonRecoverableObject,
            final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.repair.start", String.valueOf(pbr), String.valueOf(bo));
            // Repository metadata is never overwritten here, and the recovered recovery point
            // always is; only deleteNonRecoverableObject comes from the caller.
            final RepositoryRepairRequest request = new RepositoryRepairRequest(
                    pbr,
                    null,
                    null,
                    false,
                    true,
                    deleteNonRecoverableObject
            );
            // Setting the uuid narrows the same repairRepository plugin call to this one backup
            // object.
            request.setBackupObjectUuid(bo.getUuid());
            pl.report(40);
            final RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);
            alerter.l7info(Options.prefixedBy(br),
                    response.isSuccess() ? "services.backup.bo.repair.success" : "services.backup.bo.repair.failed",
                    String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.repair.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * revert the repository metadata to the backup
     *
     * @param br backup repository
     * @return result of the operation
     * @throws BackupDiscoveryServiceException
     */
    public RepositoryCallResponse revertRepositoryMetadata(final BackupRepository br) throws BackupDiscoveryServiceException {
        // No progress listener is involved. The plugin is called once and its converted result is
        // returned whether it succeeded or not.
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.revert.metadata.start", String.valueOf(pbr));
            final RepositoryResponse response = pluginRepositoryService.get().revertRepositoryMetadata(pbr);
            alerter.l7info(Options.prefixedBy(br),
                    response.isSuccess() ? "services.backup.br.revert.metadata.success" : "services.backup.br.revert.metadata.failed",
                    String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.revert.metadata.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * remove the backup of the metadata
     *
     * @param br backup repository
     * @return result of the operation
     * @throws BackupDiscoveryServiceException
     */
    public RepositoryCallResponse removeRepositoryMetadataBackup(final BackupRepository br) throws BackupDiscoveryServiceException {
        // Same shape as revertRepositoryMetadata: a failed response is logged and returned, and
        // only a thrown exception becomes BackupDiscoveryServiceException.
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.remove.metadata.backup.start", String.valueOf(pbr));
            final RepositoryResponse response = pluginRepositoryService.get().removeRepositoryMetadataBackup(pbr);
            alerter.l7info(Options.prefixedBy(br),
                    response.isSuccess() ? "services.backup.br.remove.metadata.backup.success" : "services.backup.br.remove.metadata.backup.failed",
                    String.valueOf(response));
            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.remove.metadata.backup.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Overload without forceLockOverride, used by create, which therefore sends false.
     */
    private RepositoryCallResponse initializeRepository(final BackupRepository br,
                                                        final ProgressListener pl,
                                                        final OPERATION operation,
                                                        final boolean doDiscoverBackups,
                                                        final boolean disableConsumed,
                                                        final boolean skipMetadataBackup) throws BackupDiscoveryServiceException {
        return initializeRepository(br, pl, operation, doDiscoverBackups, disableConsumed, skipMetadataBackup, false);
    }

    /**
     * Shared body of create, open and attach. Order matters: attributes are updated and the S3
     * vendor filled in before the repository is reattached and converted, so the plugin DTO
     * includes them. The query result decides whether discovery runs. When discovery runs and
     * returns a non-null response, that response replaces the query result. Immutability data from
     * the query response is copied onto whichever response is returned.
     */
    private RepositoryCallResponse initializeRepository(final BackupRepository br,
                                                        final ProgressListener pl,
                                                        final OPERATION operation,
                                                        final boolean doDiscoverBackups,
                                                        final boolean disableConsumed,
                                                        final boolean skipMetadataBackup,
                                                        final boolean forceLockOverride) throws BackupDiscoveryServiceException {
        try {
            // Starts progress at 0. updateBackupRepository reports 20 and more, and 100 is
            // reported near the end.
            pl.report(0);
            updateRepositoryAttributes(br);
            // Passes true here; discoverRefresh passes false for the same call.
            s3VendorDetector.fillIfNeeded(br, true);
            gr.reattach(br);
            final var pbr = toPluginType(br, true);
            // do not enable lock override if operation is 'create'
            final boolean lockOverridable = OPERATION.ATTACH == operation || OPERATION.OPEN == operation;
            // The caller flag counts only when lockOverridable is true, so a create with
            // forceLockOverride true still sends false.
            pbr.setForceLockOverride(forceLockOverride && lockOverridable);
            final RepositoryQueryResponse repoQueryResponse;
            // In multitenancy mode, a path already used by another tenant produces a
            // REPO_IN_OTHER_TENANT response without calling the plugin. The metadata-backup check
            // below is skipped on that branch, and the response goes through the same conversion
            // as a plugin reply.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && isBackupRepositoryPathUsedInOtherTenants(br)) {
                repoQueryResponse = new RepositoryQueryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_IN_OTHER_TENANT);
            } else {
                final RepositoryService pluginService = pluginRepositoryService.get();
                // The switch covers every OPERATION constant, so it needs no default; adding a
                // constant without a case breaks compilation.
                repoQueryResponse = switch (operation) {
                    case OPEN ->
                            pluginService.open(pbr);
                    case CREATE ->
                            pluginService.create(pbr);
                    case ATTACH ->
                            pluginService.attach(pbr);
                };
                alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start2", String.valueOf(repoQueryResponse));

                // Returns before discovery, before the final 100 progress report and before the
                // immutability data is copied, with canRetry false.
                if (!skipMetadataBackup && repoQueryResponse.isHasMetadataBackup()) {
                    return new RepositoryCallResponse(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS, false);
                }
            }

            // Despite the name, this holds the converted result of whichever of the three
            // operations ran.
            RepositoryCallResponse attachResponse = BackupDiscoveryUtils.handlePluginCallResult(repoQueryResponse);
            RepositoryCallResponse lastCallResponse = attachResponse;

            // Discovery and database updates happen only for an OK query result. Any other result
            // is returned after the 100 report and a warning log.
            if (attachResponse.getResult() == REPOSITORY_RESULT.OK) {
                // The last argument is true only for OPEN, which makes discovery inactivate the
                // repository's existing infected histories.
                RepositoryCallResponse listBackupObjectsCallResponse = updateBackupRepository(
                        br,
                        repoQueryResponse,
                        disableConsumed,
                        doDiscoverBackups,
                        pl,
                        OPERATION.OPEN.equals(operation));
                // updateBackupRepository reassigned its own local reference from
                // backupRepositoryService.update, so the caller's br is reattached here before
                // further use.
                gr.reattach(br);
                // Null means discovery was skipped or the listing succeeded. A non-null value
                // carries the failed listing result, which becomes the returned response.
                if (listBackupObjectsCallResponse != null) {
                    lastCallResponse = listBackupObjectsCallResponse;
                }
            }

            pl.report(100);

            // An OK final result logs the size and ratio figures from the query response. A non-OK
            // result logs the result itself as a warning, still under a key named succeeded2.
            if (lastCallResponse.getResult() == REPOSITORY_RESULT.OK) {
                alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.succeeded1",
                        repoQueryResponse.getFreeSize(),
                        repoQueryResponse.getAllocatedSize(),
                        repoQueryResponse.getTotalSize(),
                        repoQueryResponse.getDeduplicationRatio(),
                        repoQueryResponse.getCompressionRatio(),
                        repoQueryResponse.getRepositoryTime()
                );
            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.discovery.succeeded2", lastCallResponse);
            }

            // Immutability data always comes from the query response, even when the discovery
            // result is the one returned.
            return lastCallResponse
                    .setImmutabilityCheck(repoQueryResponse.getImmutabilityCheck())
                    .setImmutabilityCheckDetails(repoQueryResponse.getImmutabilityCheckDetails());

        } catch (final Throwable t) {
            // Any Throwable from the steps above is logged once under the discovery failure key
            // and wrapped. Create and open then log it again under their own failure key and wrap
            // it a second time.
            alerter.l7error(Options.prefixedBy(br), "services.backup.discovery.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Builds the attribute update from S3RepositorySettingRules with the current settings and
     * stores it before the repository is queried.
     */
    private void updateRepositoryAttributes(BackupRepository br) throws RepositoryServiceException {
        final UpdateRepositoryAttributeRequest request = S3RepositorySettingRules.newAttributeRequest(br, settingsService, alerter);
        backupRepositoryService.updateRepositoryAttributes(request);
    }

    /**
     * Matches stored backup objects against the plugin listing. It warns about other repositories
     * with the same uuid, stores the query result and settles disableConsumed. Then it may list
     * backup objects, update or mark each stored one, create those only the repository has, and
     * raise or clear alarms. It also inactivates infected histories on open, runs ICT and stores
     * statistics. The return value is null unless the listing call failed, in which case that
     * result is returned.
     */
    private RepositoryCallResponse updateBackupRepository(
            BackupRepository br,
            final RepositoryQueryResponse repoQueryResponse,
            boolean disableConsumed,
            final boolean doDiscoverBackups,
            final ProgressListener pl,
            final boolean inactiveExistingInfectedHistories) throws Exception {
        RepositoryCallResponse callResponse = null;

        // Finds every repository row carrying the uuid the plugin reported. Rows other than br are
        // only logged as errors, and discovery goes on.
        List<BackupRepository> list = gr.getMultipleByAttribute(BackupRepository.class, null, "uuid", repoQueryResponse.getUuid());
        if (!list.isEmpty()) {
            for (BackupRepository otherRepository : list) {
                if (!otherRepository.getId().equals(br.getId())) {
                    alerter.l7error(Options.prefixedBy(br), "services.backup.discovery.found.same.repo", otherRepository.getName());
                }
            }
        }
        // The local br is replaced by the updated repository returned here; the caller's reference
        // is not.
        br = backupRepositoryService.update(br, repoQueryResponse);
        pl.report(20);

        // disableConsumed keeps the caller's value only for an incremental-with-full-backup
        // repository whose backup size calculation setting is false. The setting defaults to true,
        // which clears it. For example, an attach on such a repository with the setting unset
        // sends false to the plugin.
        if (br.isIncrementalWithFullBackup()) {
            final boolean backupSizeCalc =
                    settingsService.getBooleanValue("system.repository.refresh.backup.size.calculation", true);
            // Skip calculation disabling request when backup size calculation is enabled.
            if (backupSizeCalc) {
                disableConsumed = false;
            }
        } else {
            disableConsumed = false;    // nothing to disable in this scenario
        }

        // Converted again after the update, so the plugin gets the stored values.
        final PluginBackupRepository pbr = toPluginType(br, true);
        // For a SaaS repository the plugin gets its own progress listener, mapped to a span of the
        // caller's listener. That listener also moves the starting progress below from 20 to 70.
        if (br.isSaasRepository()) {
            final ProgressListener pluginPl = pl.withSpan(2000, 7000, true);
            pbr.setProgressListener(pluginPl::report);
        }

        alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start4", doDiscoverBackups, disableConsumed, String.valueOf(pbr));
        // When doDiscoverBackups is false (master tenant in multitenancy mode and a repository
        // owned by a tenant), nothing below runs: no listing, no ICT, no statistics update, and
        // the method returns null.
        if (doDiscoverBackups) {
            final RepositoryService pluginService = pluginRepositoryService.get();
            // Taken before listing, so a stored backup object updated later than this was changed
            // while discovery ran and is skipped below.
            final DateTime discoverStartTime = DatetimeUtils.getCurrentDatetime();

            // The same disableConsumed value also goes to checkAndGetConsumedSize and
            // createOrUpdate below.
            final GetBackupObjectsResponse repoListResponse = pluginService.getBackupObjects(pbr, disableConsumed);
            // Repository types other than a deduplication appliance are left untouched even when
            // the listing has immutable recovery points.
            if (repoListResponse.isHasImmutableSavePoint() && BackupRepository.TYPE.DEDUPLICATION_APPLIANCE == br.getType()) {
                // Immutable recovery points found on a deduplication appliance: turn on immutability
                // support and warn once, or clear the warning if it is already on.
                if (BooleanUtils.isNotTrue(br.getBackupImmutabilitySupport())) {
                    // Both the current and the desired immutability flags are set and flushed
                    // before the alarm is raised; the alarm takes the logged-in user's name.
                    br.setBackupImmutabilitySupport(true);
                    br.setBackupImmutabilitySupportDesired(true);
                    gr.saveAndFlush(br);
                    final String userName = authenticationInfoService.getLoggedUserInfoCurrent().getName();
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError391(br, userName));
                } else {
                    alerter.removeAlarmsWithName(EventError391.class);
                }
            }
            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start3", describeBackupObjectsResponse(repoListResponse));
            // Converted after the summary log. A non-OK listing skips matching and alarms but
            // still runs infected-history inactivation, ICT and the statistics update.
            final RepositoryCallResponse listResponse = BackupDiscoveryUtils.handlePluginCallResult(repoListResponse);

            // The first non-null storage class reported by any createOrUpdate wins and goes to
            // updateRepositoryStats; later ones are ignored.
            BackupRepository.S3_STORAGE_CLASS importedS3StorageClass = null;

            if (listResponse.getResult() == REPOSITORY_RESULT.OK) {
                final Collection<AbstractPluginBackupObject> pbos = repoListResponse.getBackupObjects();
                // Parent and child links are updated across the whole listing before any object is
                // created or updated below.
                backupObjectService.updateParentAndChildBos(pbos);
                final Map<String, AbstractPluginBackupObject> pboMap = new HashMap<>(pbos.size());

                List<Long> boIdList;
                // A federated member takes its backup object ids by member under the federated
                // repository; other repositories take them by repository.
                if (br.isFederatedRepositoryMember()) {
                    boIdList = backupObjectService.getIdsByFederatedRepositoryMember(gr.get(BackupRepository.class, br.getFederatedRepositoryId()), br);
                } else {
                    boIdList = backupObjectService.getIdsByRepository(br);
                }

                // The progress start is 70 when a plugin progress listener is attached to pbr (set
                // above for SaaS), else 20.
                float progress = Objects.isNull(pbr.getProgressListener()) ? 20f : 70f;
                // With 4 listed objects, each step adds 0.8 * (100 / 4) = 20, so from 20 the bar
                // reaches 100 after all four. Each distinct listed uuid is counted once, in one of
                // the two loops. An empty listing sets the step to 80, but no iteration uses it.
                final float progressAdd = pbos.isEmpty() ? 80f : (0.8f * (100f / pbos.size()));

                // Keyed by uuid; a later listed object with the same uuid replaces the earlier
                // one.
                for (final AbstractPluginBackupObject pbo : pbos) {
                    pboMap.put(pbo.getUuid(), pbo);
                }

                alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.found.bos", pbos.size());
                dumpFoundBackupObjects(br, pbos);

                // The repository used for corruption counts is the one returned by
                // getFederatedBackupRepository. Its snapshot is taken before any object changes,
                // so the comparison after the loops sees only what this discovery added.
                BackupRepository displayBackupRepository = backupRepositoryService.getFederatedBackupRepository(br);
                // Corrupted info at the begin of discovery.
                RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(displayBackupRepository);
                alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial",
                        initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                        initiallyCorruptedInfo.getTotalNotFoundSavepoint(),
                        initiallyCorruptedInfo.getTotalCorruptedSavepoint()
                );
                // Each stored backup object id is loaded and matched by uuid against the listing.
                // No match means the repository no longer lists that object.
                for (final Long boId : boIdList) {
                    final BackupObject bo = getBackupObject(boId);
                    final AbstractPluginBackupObject pbo = pboMap.get(bo.getUuid());
                    if (pbo == null) {
                        alerter.l7warn(Options.prefixedBy(br), "services.backup.discovery.ict.bo.has.no.backup", bo.getName());

                        // When the object sits on more than one federated member, only this
                        // member's recovery points are marked NOT_FOUND with the check time, so
                        // the object stays reachable through the other members. Otherwise the
                        // whole object is marked NOT_FOUND.
                        boolean isFederatedBoResidedOnMultipleRepository = br.isFederatedRepositoryMember() && bo.getFederatedRepositoryMembers().size() > 1;
                        if (isFederatedBoResidedOnMultipleRepository) {
                            for (Savepoint sp : bo.getSavepoints()) {
                                if (br.getId().equals(sp.getActualRepositoryId())) {
                                    sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND).setChecked(DateTime.now());
                                    gr.save(sp);
                                }
                            }
                        } else {
                            bo.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                            bo.setUpdated(DatetimeUtils.getCurrentDatetime());
                            gr.save(bo);
                        }
                    } else {
                        backupObjectService.decryptHashByKms(bo);
                        // A stored object updated after discoverStartTime was changed while
                        // discovery ran. It is logged and left as is instead of being overwritten
                        // with the older listing.
                        if (discoverStartTime.isBefore(bo.getUpdated())) {
                            alerter.l7info(Options.prefixedBy(bo), "services.backup.discovery.bo.skip.discover", bo.getUuid(), bo.getUpdated(), discoverStartTime);
                        } else {
                            // checkAndGetConsumedSize may swap pbo for a freshly fetched object,
                            // or fill its consumed size from the stored object, before the update.
                            final CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed);
                            // Recovery points that createOrUpdate found missing are bulk-removed
                            // right away; a removal failure is logged and discovery goes on.
                            removeNotFoundSavepoints(updateResponse);
                            if (importedS3StorageClass == null && updateResponse != null) {
                                importedS3StorageClass = updateResponse.getImportedS3StorageClass();
                            }
                        }
                        // Removed whether the object was updated or skipped, so the next loop sees
                        // only listed objects with no stored match among this repository's ids.
                        pboMap.remove(pbo.getUuid());
                        progress += progressAdd;
                        pl.report((int) progress);
                    }
                }

                // Notify about the corrupted even though no new changes occurs.
                checkAndNotifyCorruptedAlarm(displayBackupRepository, initiallyCorruptedInfo, false);


                // Create the backup objects found only in the repository and collect those without a valid recovery point
                final var noValidSavepointBoUuids = new ArrayList<String>();
                // The objects left in pboMap are passed to createOrUpdate. A null response is
                // treated as an object with no valid recovery point: it is logged and its uuid is
                // collected for the alarm.
                for (final AbstractPluginBackupObject pbo : pboMap.values()) {
                    CreateOrUpdateBackupObjectResponse response = backupObjectService.createOrUpdate(br,
                            checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed);
                    removeNotFoundSavepoints(response);

                    if (importedS3StorageClass == null && response != null) {
                        importedS3StorageClass = response.getImportedS3StorageClass();
                    }

                    if (response == null) {
                        alerter.l7warn(Options.prefixedBy(br), "services.backup.discovery.bo.skip.no.sp", pbo.getUuid());
                        noValidSavepointBoUuids.add(pbo.getUuid());
                    } else {
                        BackupObject discovered = response.getBackupObject();
                        // decryptHashByKms gets the discovered object's savepoints only when
                        // createOrUpdate reported none missing; otherwise null is passed.
                        backupObjectService.decryptHashByKms(discovered, response.getNotFoundSavepoints().isEmpty() ? discovered.getSavepoints() : null);
                    }

                    progress += progressAdd;
                    pl.report((int) progress);
                }

                // The alarm lists every collected uuid joined by ", ", for example "u1, u2". A
                // discovery that collects none clears this alarm for the repository.
                if (noValidSavepointBoUuids.isEmpty()) {
                    alerter.clearAlarmsForItem(br, EventError471.class);
                } else {
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError471(br, String.join(", ", noValidSavepointBoUuids)));
                }
            } else {
                // A failed listing becomes the method result, which initializeRepository returns
                // instead of the query result.
                callResponse = listResponse;
            }

            // True only for OPEN, and it runs even when the listing failed.
            if (inactiveExistingInfectedHistories) {
                savepointRansomwareScanService.inactiveInfectedHistories(br.getUuid());
            }

            try {
                // ICT runs synchronously after discovery, with the progress listener as stop
                // listener, and the chain's result is cast back to RunIctOnAllJobsRequest. A
                // failure is only logged, so the statistics update still runs.
                final RunIctOnAllJobsRequest request = (RunIctOnAllJobsRequest) RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY)
                        .setStopListener(pl);
                ictService.runIctOnAllJobs(request);
            } catch (Throwable t) {
                alerter.error(t);
            }

            try {
                // The ransomware exclusion pass uses the AFTER_HYPERVISOR_DISCOVERY reason with
                // HvType NONE; its failure is also only logged.
                ictService.runIctOnRansomwareExclusionItems(
                        RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NONE)
                );
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Statistics use the object count read after all updates and the first imported
            // storage class found, which stays null if no update reported one.
            updateRepositoryStats(br, repoQueryResponse, getTotalBackup(br), importedS3StorageClass);
        }
        return callResponse;
    }

    /**
     * Handles a single createOrUpdate result. A null response or an empty not-found list does
     * nothing. Otherwise the object and its missing recovery points go to one bulk removal, and
     * any failure is logged, not thrown.
     */
    private void removeNotFoundSavepoints(CreateOrUpdateBackupObjectResponse response) {
        if (response != null && !response.getNotFoundSavepoints().isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(CollectionUtils.map(response.getBackupObject(), response.getNotFoundSavepoints()), true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Handles the raw map collected by a maintenance listener, with the same error handling. The
     * map must not be null; both listeners in this class return non-null maps.
     */
    private void removeNotFoundSavepoints(Map notFoundSavepoints) {
        if (!notFoundSavepoints.isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(notFoundSavepoints, true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Loads a stored object and calls initialize on its savepoints and federated members inside
     * the closure, because the discovery loop reads both after the closure returns.
     */
    private BackupObject getBackupObject(final Long boId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject bo = gr.get(BackupObject.class, boId);
                gr.initialize(bo.getSavepoints());
                gr.initialize(bo.getFederatedRepositoryMembers());
                return (T) bo;
            }
        });
    }

    /**
     * A DEBUG-only dump of every recovery point of the given repository,
     * grouped by backup object, as returned by the storage plugin at
     * discovery time.
     */
    private void dumpRecoveryPointsAtDebug(final BackupRepository br,
                                           final Collection<AbstractPluginBackupObject> pbos) {
        // Returns at once when there are no objects or the dump logger's debug level is off, so
        // the line list is built only at debug level.
        if (pbos == null || !LogDump.isDebugEnabled(alerterDump)) {
            return;
        }
        final List<String> lines = new ArrayList<>();
        for (final AbstractPluginBackupObject pbo : pbos) {
            if (pbo.getSavepoints() == null) {
                continue;
            }
            for (final AbstractPluginSavepoint sp : pbo.getSavepoints()) {
                // One line per recovery point: object uuid, slash, recovery point uuid, created
                // time and type. Objects with null savepoints are skipped, and the full list, not
                // capped by LOG_SUMMARY_LIMIT, goes to LogDump.debugInChunks.
                lines.add(pbo.getUuid() + "/" + sp.getUuid() + " " + sp.getCreated() + " " + sp.getType());
            }
        }
        LogDump.debugInChunks(alerterDump, "Recovery points of " + br.getName(), lines);
    }

    /**
     * Summary of the plugin's backup object list for the discovery log: the
     * total backup object count, the total recovery-point count and a
     * bounded head of the backup objects.
     */
    private String describeBackupObjectsResponse(final GetBackupObjectsResponse response) {
        // A response with a null collection is logged through the response's own string form
        // instead.
        final Collection<AbstractPluginBackupObject> pbos = response.getBackupObjects();
        if (pbos == null) {
            return String.valueOf(response);
        }
        long savepointCount = 0;
        final List<String> head = new ArrayList<>();
        // Counts every object's recovery points but keeps text only for the first 100 objects. For
        // example, 250 objects with 3 each give backupObjects=250, recoveryPoints=750, 100
        // described entries and the "first 100" note.
        for (final AbstractPluginBackupObject pbo : pbos) {
            final int spCount = pbo.getSavepoints() == null ? 0 : pbo.getSavepoints().size();
            savepointCount += spCount;
            if (head.size() < LOG_SUMMARY_LIMIT) {
                head.add(pbo.getUuid() + " (" + pbo.getName() + ", " + spCount + " RP)");
            }
        }
        return "backupObjects=" + pbos.size() + ", recoveryPoints=" + savepointCount
                + ", " + CollectionUtils.toString(head, LOG_SUMMARY_LIMIT)
                + (pbos.size() > LOG_SUMMARY_LIMIT ? " (first " + LOG_SUMMARY_LIMIT + "; raise the Dump logger to debug for all)" : "");
    }

    /**
     * Describes every object in the same "uuid (name, n RP)" form. A null collection gives an
     * empty list and null savepoints count as 0; the caller caps the output through
     * CollectionUtils.toString.
     */
    private static List<String> describeBackupObjects(final Collection<AbstractPluginBackupObject> pbos) {
        final List<String> described = new ArrayList<>(pbos == null ? 0 : pbos.size());
        if (pbos != null) {
            for (final AbstractPluginBackupObject pbo : pbos) {
                described.add(pbo.getUuid() + " (" + pbo.getName() + ", "
                        + (pbo.getSavepoints() == null ? 0 : pbo.getSavepoints().size()) + " RP)");
            }
        }
        return described;
    }

    /**
     * Writes only when the dump logger exists and INFO is enabled on it. The recovery point dump
     * inside adds a DEBUG check, so debug level produces both lists.
     */
    private void dumpFoundBackupObjects(final BackupRepository br,
                                        final Collection<AbstractPluginBackupObject> pbos) {
        final Logger dumpLogger = alerterDump.getLogger();
        if (dumpLogger != null && dumpLogger.isInfoEnabled()) {
            alerterDump.l7info(Options.prefixedBy(br), "services.backup.discovery.found.bos2",
                    pbos.size(), CollectionUtils.toString(describeBackupObjects(pbos), LOG_SUMMARY_LIMIT));
            dumpRecoveryPointsAtDebug(br, pbos);
        }
    }

    /**
     * For a federated member, the count is the objects in the federated repository tied to this
     * member's id; otherwise it is the objects in the repository itself.
     */
    private long getTotalBackup(BackupRepository br) throws BackupObjectServiceException {
        if (br.isFederatedRepositoryMember()) {
            BackupRepository frBr = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
            return backupObjectService.getCountByFederatedRepositoryMember(frBr, br.getId());
        } else {
            return backupObjectService.getCountByRepository(br);
        }
    }

    /**
     * Returns pbo unchanged unless consumed size is disabled and the repository is incremental
     * with full backup; even then, pbo is returned as is if no stored object has its uuid. A fresh
     * plugin fetch is made when the stored consumed size is null or 0, when the last recovery
     * point has a null consumed size, or when the stored size differs from the sum over its
     * recovery points. Otherwise the stored size is copied onto pbo.
     */
    private AbstractPluginBackupObject checkAndGetConsumedSize(
            final BackupRepository br,
            final PluginBackupRepository pbr,
            final AbstractPluginBackupObject pbo,
            final boolean disabledConsumed) throws Exception {
        if (disabledConsumed && br.isIncrementalWithFullBackup()) {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    AbstractPluginBackupObject finalPbo = pbo;
                    final BackupObject bo;
                    // A federated member looks the object up under the federated repository; other
                    // repositories look it up under br.
                    if (br.isFederatedRepositoryMember()) {
                        bo = backupObjectService.getBoByUuidAndRepository(pbo.getUuid(), gr.get(BackupRepository.class, br.getFederatedRepositoryId()));
                    } else {
                        bo = backupObjectService.getBoByUuidAndRepository(pbo.getUuid(), br);
                    }
                    if (bo != null) {
                        boolean boZeroSize = false;
                        boolean lastSpZeroSize = false;
                        boolean boSizeDiffTotalSpSize = false;
                        boolean needConsumed = false;
                        // In some incremental with full backup use cases consumed size is zero, compatibility with existing data.
                        if (bo.getStats().getConsumed() == null || bo.getStats().getConsumed() == 0) {
                            boZeroSize = true;
                            needConsumed = true;
                        } else {
                            // In some incremental with full backup use cases last sp consumed size is zero, compatibility with existing data.
                            final Savepoint lastSp = bo.getLastSavepoint();
                            // Set only for a null consumed size on the last recovery point, not
                            // for 0. An object with no last recovery point leaves it false.
                            needConsumed = lastSpZeroSize = (lastSp != null && lastSp.getConsumed() == null);
                            if (!needConsumed) {
                                // Stored 500 with recovery points of 200 and 300 sums to 500, so
                                // there is no fetch and pbo gets 500. Recovery points of 200 and
                                // 250 sum to 450, so the mismatch triggers a fetch.
                                final long totalConsumed = bo.getTotalSavepointConsumedSize();
                                if (bo.getStats().getConsumed() != totalConsumed) {
                                    boSizeDiffTotalSpSize = true;
                                    needConsumed = true;
                                }
                            }
                        }

                        if (needConsumed) {
                            final RepositoryService pluginService = pluginRepositoryService.get();
                            // The fetched object replaces pbo only when it is non-null. If the
                            // plugin returns none, the listed pbo goes on unchanged and nothing is
                            // logged.
                            final GetBackupObjectResponse response = pluginService.getBackupObject(pbr, pbo.getUuid(), false);
                            if (response.getBackupObject() != null) {
                                finalPbo = response.getBackupObject();
                                long totalSpSize = 0;
                                final List<String> spLogEntries = new ArrayList<>();
                                // totalSpSize sums every fetched recovery point's consumed size
                                // for the log, while at most 100 recovery points get a detail
                                // entry.
                                for (final AbstractPluginSavepoint pluginSp : finalPbo.getSavepoints()) {
                                    totalSpSize += pluginSp.getConsumedSize();
                                    if (spLogEntries.size() < LOG_SUMMARY_LIMIT) {
                                        spLogEntries.add(MessageFormat.format("UUID=\"{0}\", size={1}, uncompressed size={2}",
                                                pluginSp.getUuid(), pluginSp.getConsumedSize(), pluginSp.getUncompressedSize()));
                                    }
                                }
                                final String spLog = "RP(s): " + CollectionUtils.toString(spLogEntries, LOG_SUMMARY_LIMIT);
                                alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.bo.get.consumed.size",
                                        finalPbo.getUuid(),
                                        boZeroSize,
                                        lastSpZeroSize,
                                        boSizeDiffTotalSpSize,
                                        finalPbo.getConsumedSize(),
                                        totalSpSize,
                                        spLog
                                );
                            }
                        } else {
                            // Reached only with a stored object whose sizes agree, so the stored
                            // consumed size replaces whatever the listing carried.
                            finalPbo.setConsumedSize(bo.getStats().getConsumed());
                        }
                    }
                    return (T) finalPbo;
                }
            });
        } else {
            return pbo;
        }
    }

    /**
     * The guard needs a stored corrupted-savepoint-before-space-reclaim-repair count plus one of
     * three things: isFiJobRepository, isFiJobRepositoryMember, or a stored baseline for this
     * repository id. The baseline is loaded only when both flags are false. The reset is accepted
     * after updateStats, using the statistics id as it stands then.
     */
    private void updateRepositoryStats(
            final BackupRepository br,
            final RepositoryQueryResponse response,
            final long count,
            BackupRepository.S3_STORAGE_CLASS importedStorageClass) throws RepositoryServiceException {

        // Determined before the statistics update, from the state already on the repository.
        final boolean fiRepairGuard = br.getStats() != null
                && br.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair() != null
                && (br.isFiJobRepository() || br.isFiJobRepositoryMember()
                || fiJobRepairBaselineService.load(br.getId()) != null);

        backupRepositoryService.updateStats(br, response, count, importedStorageClass);

        // Accept the statistics reset only once the statistics are stored and the
        // response reports neither an interrupted maintenance nor a metadata backup.
        if (fiRepairGuard
                && !response.isMaintenanceInterrupted()
                && !response.isHasMetadataBackup()
                && br.getStats() != null) {
            fiJobRepairBaselineService.acceptCommittedStatisticsReset(br.getStats().getId());
        }
    }

    /**
     * A lighter refresh than discovery: the plugin is asked for basic stats only, with current
     * values (useDesiredValues false), and no backup objects are matched. Statistics are stored
     * only for an OK result, with no imported storage class. A non-OK result is returned, not
     * thrown.
     */
    public RepositoryCallResponse discoverRefresh(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            s3VendorDetector.fillIfNeeded(br, false);
            final var pbr = toPluginType(br, false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.start", String.valueOf(pbr));
            final RepositoryQueryResponse repoResponse = pluginRepositoryService.get().getBasicStats(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.start2", String.valueOf(repoResponse));
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse)
                    .setImmutabilityCheck(repoResponse.getImmutabilityCheck())
                    .setImmutabilityCheckDetails(repoResponse.getImmutabilityCheckDetails());
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                updateRepositoryStats(br, repoResponse, getTotalBackup(br), null);
                alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.succeeded1",
                        repoResponse.getFreeSize(),
                        repoResponse.getTotalSize(),
                        repoResponse.getDeduplicationRatio(),
                        repoResponse.getCompressionRatio()
                );
            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.br.refresh.succeeded2", response.getResult());
            }
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.refresh.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Starts or resumes repository maintenance. Plugin progress is divided by 100 with integer
     * division before it reaches the listener, so 4550 becomes 45, and the stop callback polls the
     * listener. Not-found recovery points collected during the run are bulk-removed only after the
     * plugin call returns.
     */
    public RepositoryCallResponse startMaintenance(final BackupRepository br,
                                                   final boolean selfHealing,
                                                   final boolean spaceReclaim,
                                                   final boolean verifyBackups,
                                                   final boolean resume,
                                                   final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.maintenance.start",
                    selfHealing, spaceReclaim, verifyBackups, resume, String.valueOf(pbr));

            final com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
            final StopCheckCallback pluginStop = pl::isStopped;
            final RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener = new MaintenanceStateListener(br);
            // By operator precedence the three setters bind only to the start request. A resumed
            // request carries no check, consolidate or verify flags from this call.
            final RepositoryMaintenanceRequest request = resume
                    ? new RepositoryResumeMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    : new RepositoryStartMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    .setCheckAndRepair(selfHealing)
                    .setConsolidate(spaceReclaim)
                    .setVerify(verifyBackups);

            final RepositoryResponse repoResponse = pluginRepositoryService.get().startMaintenance(request);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.maintenance.start2", String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            // Severity follows the result, INFO for OK and WARNING otherwise; both cases return
            // the response.
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    response.getResult() == REPOSITORY_RESULT.OK
                            ? "services.backup.br.maintenance.succeeded1"
                            : "services.backup.br.maintenance.succeeded2",
                    response);
            // Runs even for a non-OK result, removing whatever was collected before the plugin
            // returned.
            removeNotFoundSavepoints(maintenanceListener.getNotFoundSavepoints());
            pl.report(100);
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.maintenance.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Receives reports during maintenance and verification. Each report records the object uuid,
     * passes the recovery point uuids and states to updateSavepointState, and keeps that object's
     * not-found recovery points for removal later. A failed update is logged so the plugin run can
     * continue. The collections are plain HashMap and HashSet with no synchronization.
     */
    private class MaintenanceStateListener implements RepositoryMaintenanceRequest.MaintenanceListener {

        private final BackupRepository br;
        private final Map<BackupObject, List<Savepoint>> notFoundSavepoints = new HashMap<>();
        private final Set<String> reportedBoUuids = new HashSet<>();

        private MaintenanceStateListener(final BackupRepository br) {
            this.br = br;
        }

        @Override
        public void report(final String boUuid, final String[] spUuid, final STATE[] state) {
            // Recorded before the update, so an object whose update fails still counts as
            // reported.
            reportedBoUuids.add(boUuid);
            try {
                UpdateSavepointStateResponse response = backupObjectService.updateSavepointState(br, boUuid, spUuid, state);
                // Collected here and removed once the maintenance call has finished.
                if (!response.getNotFoundSavepoints().isEmpty()) {
                    // Keyed by the backup object; a later report for an equal key replaces the
                    // earlier list instead of adding to it.
                    notFoundSavepoints.put(response.getBackupObject(), response.getNotFoundSavepoints());
                }
            } catch (BackupObjectServiceException e) {
                alerter.error(e);
            }
        }

        @Override
        public Map getNotFoundSavepoints() {
            return notFoundSavepoints;
        }

        /**
         * Lets verification tell an object the plugin never mentioned from one it did.
         */
        private boolean hasReported(final String boUuid) {
            return reportedBoUuids.contains(boUuid);
        }
    }

    /**
     * Used for data checks: it marks only CORRUPTED recovery points and adds up the counts that
     * markSavepointsCorrupted returns. Other states are ignored, and its not-found map is always
     * empty, so nothing is removed afterwards.
     */
    private class CorruptedOnlyStateListener implements RepositoryMaintenanceRequest.MaintenanceListener {

        private final BackupRepository br;
        private final Set<String> reportedBoUuids = new HashSet<>();
        private int newlyCorrupted = 0;

        private CorruptedOnlyStateListener(final BackupRepository br) {
            this.br = br;
        }

        @Override
        public void report(final String boUuid, final String[] spUuid, final STATE[] state) {
            reportedBoUuids.add(boUuid);
            final List<String> corrupted = new ArrayList<>();
            // Pairs uuids with states by index; a uuid with no state at its index is skipped. For
            // example, uuids [a, b, c] with states [x, CORRUPTED] mark only b.
            for (int i = 0; i < spUuid.length; i++) {
                if (i < state.length && STATE.CORRUPTED.equals(state[i])) {
                    corrupted.add(spUuid[i]);
                }
            }
            // Nothing to mark, so no service call is made, but the object is already recorded as
            // reported.
            if (corrupted.isEmpty()) {
                return;
            }
            try {
                // The log shows how many recovery points were sent and how many were marked, which
                // can differ.
                final int marked = backupObjectService.markSavepointsCorrupted(br, boUuid, corrupted);
                newlyCorrupted += marked;
                alerter.l7warn(Options.prefixedBy(br), "services.backup.bo.check.marking", corrupted.size(), boUuid, marked);
            } catch (BackupObjectServiceException e) {
                alerter.error(e);
            }
        }

        @Override
        public Map getNotFoundSavepoints() {
            return Collections.emptyMap();
        }

        private boolean hasReported(final String boUuid) {
            return reportedBoUuids.contains(boUuid);
        }

        private int getNewlyCorrupted() {
            return newlyCorrupted;
        }
    }

    /**
     * verify a backup and its recovery points
     *
     * @param bo       backup object to verify
     * @param resume   whether or not to resume an interrupted operation
     * @param pl       callback to notify about the progress
     * @return result of the verification
     * @throws BackupDiscoveryServiceException if the operation fails
     */
    public RepositoryCallResponse startBackupObjectVerification(final BackupObject bo,
                                                                final boolean resume,
                                                                final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            // Resolves the object's repository. A federated repository is verified member by
            // member; any other is verified directly.
            final BackupRepository br = getBr(bo);
            if (br.isFederatedRepository()) {
                return startBackupObjectVerificationForFederatedRepository(bo, br, resume, pl);
            } else {
                return startBackupObjectVerification(bo, br, resume, pl);
            }
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bo.verification.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Verifies the object on each member repository holding one of its recovery points, splitting
     * progress 10 to 100 among them. Three members get 30 each (10-40, 40-70, 70-100). Seven
     * members get 12 each, and the last span ends at 94. The first non-OK result stops the loop
     * and carries that member repository.
     */
    private RepositoryCallResponse startBackupObjectVerificationForFederatedRepository(final BackupObject bo,
                                                                                       final BackupRepository br,
                                                                                       final boolean resume,
                                                                                       final ProgressListener pl) throws Exception {
        alerter.l7info(Options.prefixedBy(bo), "services.backup.fr.bo.verification.start", bo.getUuid(), resume, br.getName());

        final List<BackupRepository> repositoryMembers = getFederatedRepositoryMember(bo);
        // No member recovery points means nothing to verify, reported as OK without a plugin call.
        if (repositoryMembers.isEmpty()) {
            return new RepositoryCallResponse(REPOSITORY_RESULT.OK, false);
        }

        RepositoryCallResponse response = null;
        final StopCheckCallback pluginStop = pl::isStopped;
        int progress = 10;
        // Integer division. The list is non-empty here, so there is no division by zero, and at
        // least one iteration sets response.
        final int progressForEveryRepository = 90 / repositoryMembers.size();
        for (final BackupRepository repositoryMember : repositoryMembers) {
            // Each member gets its own span of the caller's listener, so that member's full range
            // maps into its share.
            response = startBackupObjectVerification(bo, repositoryMember, resume, pl.withSpan(progress, progress + progressForEveryRepository));
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                response.setBr(repositoryMember);
                break;
            } else if (pluginStop.isStopped()) {
                // A stop after an OK member returns CALL_STOPPED without the summary log or the
                // final 100 report.
                return new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
            } else {
                progress = progress + progressForEveryRepository;
            }
        }
        // The summary log uses the federated repository as prefix, while a failing response
        // carries the member repository.
        alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                Options.prefixedBy(br),
                response.getResult() == REPOSITORY_RESULT.OK
                        ? "services.backup.fr.bo.verification.succeeded1"
                        : "services.backup.fr.bo.verification.succeeded2",
                response);
        pl.report(100);
        return response;
    }

    /**
     * Collects the distinct positive actual repository ids of the object's recovery points and
     * loads each repository; null and non-positive ids are skipped.
     */
    private List<BackupRepository> getFederatedRepositoryMember(final BackupObject backupObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<BackupRepository> repositoryMembers = new ArrayList<>();
                final BackupObject localBo = gr.reattach(backupObject);
                List<Long> repositoryMemberIds = localBo.getSavepoints().stream().filter(sp -> sp.getActualRepositoryId() != null && sp.getActualRepositoryId() > 0)
                        .map(Savepoint::getActualRepositoryId).distinct().toList();
                for (Long repositoryMemberId : repositoryMemberIds) {
                    BackupRepository repositoryMember = gr.get(BackupRepository.class, repositoryMemberId);
                    repositoryMembers.add(repositoryMember);
                }
                return (T) repositoryMembers;
            }
        });
    }

    /**
     * Verifies one object in one repository. After the plugin call, an OK result that was not
     * stopped and never mentioned this object means the repository lacks it. The listener is then
     * fed an empty report, and the object is marked not found unless it lives on several federated
     * members.
     */
    private RepositoryCallResponse startBackupObjectVerification(final BackupObject bo,
                                                                 final BackupRepository br,
                                                                 final boolean resume,
                                                                 final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, false);
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.start", bo.getUuid(), resume, String.valueOf(pbr));

            final com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
            final StopCheckCallback pluginStop = pl::isStopped;
            final MaintenanceStateListener maintenanceListener = new MaintenanceStateListener(br);
            // resume selects the resume request instead of the start request; both carry the same
            // listener, progress and stop callbacks.
            final BackupObjectMaintenanceRequest request = resume
                    ? new BackupObjectResumeVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop)
                    : new BackupObjectStartVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop);

            final RepositoryResponse repoResponse = pluginRepositoryService.get().startBackupObjectMaintenance(request);
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.returned", String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    response.getResult() == REPOSITORY_RESULT.OK
                            ? "services.backup.bo.verification.succeeded1"
                            : "services.backup.bo.verification.succeeded2",
                    response);

            // missing backup object
            if (response.getResult() == REPOSITORY_RESULT.OK && !pl.isStopped() && !maintenanceListener.hasReported(bo.getUuid())) {
                alerter.l7warn(Options.prefixedBy(bo), "services.backup.bo.verification.missing", bo.getUuid(), br.getName());
                // Called directly, so updateSavepointState also runs for the missing object, and
                // any not-found recovery points it returns join the removal below.
                maintenanceListener.report(bo.getUuid(), NO_SAVEPOINTS, NO_SAVEPOINT_STATES);
                markNotFoundBackupObject(bo, br);
            }

            // Runs for every result, including after a stop.
            removeNotFoundSavepoints(maintenanceListener.getNotFoundSavepoints());

            pl.report(100);
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bo.verification.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Detect the data corruption of the given backup object and its recovery points in the repository.
     *
     * @param bo     backup object to check
     * @param br     backup repository containing the backup object
     * @param pl     callback to notify about the progress
     * @return result of the verification
     * @throws BackupDiscoveryServiceException if the operation fails
     */
    public RepositoryCallResponse checkBackupObjectData(final BackupObject bo,
                                                        final BackupRepository br,
                                                        final ProgressListener pl) throws BackupDiscoveryServiceException {
        // Unlike verification, a check does not mark the object not found. A run that never
        // reports the object only logs a warning, and the severity is INFO only for an OK result
        // that reported it.
        try {
            final var pbr = toPluginType(br, false);
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.check.start", bo.getUuid(), br.getName());

            final com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
            final StopCheckCallback pluginStop = pl::isStopped;
            final CorruptedOnlyStateListener listener = new CorruptedOnlyStateListener(br);
            final BackupObjectMaintenanceRequest request =
                    new BackupObjectCheckRequest(pbr, bo.getUuid(), listener, pluginPl, pluginStop);

            final RepositoryResponse repoResponse = pluginRepositoryService.get().startBackupObjectMaintenance(request);
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            final boolean reported = listener.hasReported(bo.getUuid());
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK && reported ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(bo),
                    "services.backup.bo.check.returned",
                    String.valueOf(response), reported, listener.getNewlyCorrupted());

            if (response.getResult() == REPOSITORY_RESULT.OK && !reported) {
                alerter.l7warn(Options.prefixedBy(bo), "services.backup.bo.check.not.reported", bo.getUuid(), br.getName());
            }
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bo.check.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * A federated member marks the object NOT_FOUND only when the object has at most one federated
     * member; otherwise its state is left alone. A repository that is not a member always marks
     * it.
     */
    private void markNotFoundBackupObject(final BackupObject bo, BackupRepository br) throws Exception {
        if (br.isFederatedRepositoryMember()) {
            final boolean residesOnMultipleMembers = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupObject localBo = gr.reattach(bo);
                    return (T) Boolean.valueOf(localBo.getFederatedRepositoryMembers().size() > 1);
                }
            });
            if (residesOnMultipleMembers) {
                // A federated backup object can reside on multiple federated members. It is a false alarm
                // if one of federated members cannot find the backup object but other members can.
                return;
            }
        }
        backupObjectService.updateState(CollectionUtils.arl(bo), Hierarchical.CONDITION.NOT_FOUND);
    }

    /**
     * detach a backup repository
     *
     * @param br backup repository to detach
     * @return result of the detach
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public RepositoryCallResponse detach(final BackupRepository br) throws BackupDiscoveryServiceException {
        // A non-OK detach result is logged as a warning and returned; only thrown exceptions are
        // wrapped.
        try {
            final var pbr = toPluginType(br, false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.detach.start", String.valueOf(pbr));
            final RepositoryResponse repoResponse = pluginRepositoryService.get().detach(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.detach.start2", String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.detach.succeeded" : "services.backup.br.detach.failed",
                    response);
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.detach.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Takes the plugin repository directly, so no conversion happens, and it logs with
     * CustomOptions keyed on that object.
     */
    public RepositoryCallResponse destroyBackupRepository(final PluginBackupRepository pbr) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start", String.valueOf(pbr));
            final RepositoryResponse repoResponse = pluginRepositoryService.get().destroy(pbr);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start2", String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.removal.succeeded" : "services.backup.br.removal.failed",
                    response);
            return response;
        } catch (final Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public RepositoryCallResponse destroyBackupObject(final BackupRepository br,
                                                      final BackupObject bo,
                                                      final BackupObject.REMOVE_ACTION removeAction) throws BackupDiscoveryServiceException {
        // Read before the try so the catch can log them even when the plugin call fails.
        final String uuid = bo.getUuid();
        final String name = bo.getName();

        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start", name, uuid);
            final var pbr = toPluginType(br, false);
            final RepositoryResponse repoResponse = pluginRepositoryService.get().
                    destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start2", name, uuid, String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed",
                    name, uuid, response);

            if (response.getResult() == REPOSITORY_RESULT.OK) {
                // The lifecycle entry is written only after an OK destroy, together with the given
                // removeAction.
                alerterBackupLifecycle.l7info("services.bo.lifecycle.removed", bo.getUuid(), bo.getName(), removeAction);
            }
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.removal.failed", name, uuid, Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates without an ICT modification counter.
     */
    public BackupObject discoverBackupObject(BackupRepository br, AbstractPluginBackupObject pbo) throws BackupDiscoveryServiceException {
        return discoverBackupObject(br, pbo, null);
    }

    /**
     * Fetches the listed object again from the plugin, with the listed object's encryption info
     * set on the repository DTO, then creates or updates the stored object. A non-OK result, a
     * missing object or a null update response each throw. ICT failures afterwards are only
     * logged. The job ICT pass's applied modification count is added to the counter when one is
     * given.
     */
    public BackupObject discoverBackupObject(BackupRepository br, AbstractPluginBackupObject pbo,
                                             AtomicInteger appliedIctModifications) throws BackupDiscoveryServiceException {
        // The log name is the first recovery point's name, or the object's uuid when savepoints
        // are null or empty.
        final String initialName = pbo.getSavepoints() != null && !pbo.getSavepoints().isEmpty() ?
                pbo.getSavepoints().get(0).getName() : pbo.getUuid();
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start", initialName);
            final var pbr = toPluginType(br, false);
            pbr.setEncryptionInfo(pbo.getEncryptionInfo());
            final GetBackupObjectResponse repoResponse =
                    pluginRepositoryService.get().getBackupObject(pbr, pbo.getUuid(), false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
            }
            if (repoResponse.getBackupObject() == null) {
                throw new BackupDiscoveryServiceException(
                        Lang.get("services.backup.bo.no.object", initialName));
            }
            // The listed object's child flag and child uuids are copied onto the fetched one
            // before it replaces pbo, so createOrUpdate keeps the listing's parent-child data.
            repoResponse.getBackupObject().setIsChild(pbo.getIsChild());
            repoResponse.getBackupObject().setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
            pbo = repoResponse.getBackupObject();
            final CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);
            // A null response is a failure here, unlike in discovery, which only collects the uuid
            // for an alarm.
            if (updateResponse == null) {
                throw new BackupDiscoveryServiceException(
                        Lang.get("services.backup.bo.update.uncommitted.only", pbo.getUuid()));
            } else {
                removeNotFoundSavepoints(updateResponse);
                final BackupObject bo = updateResponse.getBackupObject();
                alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());
                try {
                    final RunIctOnAllJobsRequest request =
                            RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_CREATED_BACKUP_OBJECT);
                    final RunIctOnAllJobsResponse ictResponse = ictService.runIctOnAllJobs(request);
                    if (appliedIctModifications != null) {
                        appliedIctModifications.addAndGet(ictResponse.getAppliedModificationCount());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                try {
                    ictService.runIctOnRansomwareExclusionItems(
                            RunIctOnRansomwareExclusionItemRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.NONE)
                    );
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return bo;
            }
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.update.failed", initialName, Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupDiscoveryServiceException {
        // Uses the plain fetch with no stop callback.
        return refreshBackupObject(br, bo, null, false);
    }

    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo, StopCheckCallback stopCheckCallback) throws BackupDiscoveryServiceException {
        // Uses the fetch that resends unwritten data, passing the callback as given, even when it
        // is null.
        return refreshBackupObject(br, bo, stopCheckCallback, true);
    }

    /**
     * A federated repository returns the object untouched. Otherwise the object is fetched: a
     * non-OK result throws with the result attached, and a missing object is marked NOT_FOUND and
     * logged as an error but still returned. A found object updates the stored record. The return
     * value is the bo passed in either way, not the updated record.
     */
    private BackupObject refreshBackupObject(BackupRepository br, BackupObject bo, StopCheckCallback stopCheckCallback, boolean resendUnwritten) throws BackupDiscoveryServiceException {
        final String initialName = bo.getName();
        try {
            if (br.isFederatedRepository()) {
                // No need to refresh the view BackupObject for FR.
                return bo;
            } else {
                alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start", initialName);
                final var pbr = toPluginType(br, false);
                final GetBackupObjectResponse repoResponse =
                        resendUnwritten
                                ? pluginRepositoryService.get().getBackupObjectResendingUnwritten(pbr, bo.getUuid(), false, stopCheckCallback)
                                : pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
                alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));
                final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
                if (response.getResult() != REPOSITORY_RESULT.OK) {
                    throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()), response.getResult());
                } else {
                    AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
                    if (pbo == null) {
                        backupObjectService.updateState(CollectionUtils.arl(bo), Hierarchical.CONDITION.NOT_FOUND);
                        alerter.l7error(Options.prefixedBy(br), "services.backup.bo.no.object", bo.getName());
                    } else {
                        final CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);
                        removeNotFoundSavepoints(updateResponse);
                        alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());
                    }
                    return bo;
                }
            }
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.update.failed", initialName, Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Get the {@link AbstractPluginBackupObject} of provided {@link BackupObject}
     *
     * @param br the {@link BackupRepository} of provided {@link BackupObject}
     * @param bo the {@link BackupObject} to get its {@link AbstractPluginBackupObject}
     * @return the couple of result and flag,
     * result is a {@link RepositoryCallResponse} to indicate whether the action was successful,
     * flag is a {@code boolean flag} to indicate whether the provided {@link BackupObject} is gone from the repository.
     * @throws BackupDiscoveryServiceException if fail to get the {@link AbstractPluginBackupObject}
     */
    public Pair<RepositoryCallResponse, Boolean> getBackupObject(BackupRepository br, BackupObject bo) throws BackupDiscoveryServiceException {
        // The flag is true only for a successful call that returned no object. A failed call gives
        // false, so callers read the result to tell failure from presence; nothing is logged here.
        try {
            final var pbr = toPluginType(br, false);
            final GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
            return new ImmutablePair<>(
                    BackupDiscoveryUtils.handlePluginCallResult(repoResponse),
                    repoResponse.isSuccess() && repoResponse.getBackupObject() == null);
        } catch (final Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public Savepoint discoverBackupObjectSavepoint(final BackupObject bo, AbstractPluginSavepoint psp, BackupRepository targetStorage) throws BackupDiscoveryServiceException {
        // Delegates without a stop callback.
        return discoverBackupObjectSavepoint(bo, psp, targetStorage, null);
    }

    /**
     * Adds a listed recovery point to the stored object. For OFFICE365 objects,
     * incremental-with-full-backup targets, and SaaS targets whose recovery point has no consumed
     * size, the point is first reloaded from the repository. A reload that fails after the stop
     * callback reports stopped falls back to the job's data; any other failure is rethrown.
     */
    public Savepoint discoverBackupObjectSavepoint(final BackupObject bo, AbstractPluginSavepoint psp, BackupRepository targetStorage, StopCheckCallback stopCheckCallback) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.create.start", psp.getName(), psp.getUuid());

            final Savepoint sp;
            if (Objects.equals(bo.getHvType(), CommonConstants.HvType.OFFICE365) ||
                    targetStorage.isIncrementalWithFullBackup() ||
                    (targetStorage.isSaasRepository() && psp.getConsumedSize() == null)) {
                // Reload the recovery point from the repository for Office 365 backup objects,
                // incremental-with-full-backup repositories and SaaS recovery points without a consumed size.
                try {
                    psp = reloadSavepoint(bo, psp.getUuid(), targetStorage, stopCheckCallback);
                } catch (Throwable t) {
                    if (stopCheckCallback != null && stopCheckCallback.isStopped()) {
                        // A stopped reload falls back to the recovery point data reported by the job.
                        alerter.warn(Options.prefixedBy(bo), "Recovery point \"{0}\" reload was stopped, using the job data: {1}",
                                psp.getName(),
                                Utils.getDescription(t));
                    } else {
                        // Rethrown to the outer catch, which logs and wraps it.
                        throw t;
                    }
                }
            }

            // After a failed reload, psp still holds the recovery point passed in.
            sp = backupObjectService.addSavepoint(bo, psp, targetStorage);

            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.create.succeeded", psp.getName(), psp.getUuid());
            return sp;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.create.failed", psp.getName(), Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public AbstractPluginSavepoint reloadSavepoint(BackupObject bo, String uuid, BackupRepository br) throws Exception {
        // Public form without a stop callback.
        return reloadSavepoint(bo, uuid, br, null);
    }

    /**
     * Fetches the whole object with desired repository values and returns the first recovery point
     * whose uuid equals the given one. A non-OK result, no object or no matching recovery point
     * each throw.
     */
    private AbstractPluginSavepoint reloadSavepoint(BackupObject bo, String uuid, BackupRepository br, final StopCheckCallback stopCheckCallback) throws Exception {
        final var pbr = toPluginType(br, true);
        final GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false, stopCheckCallback);
        alerter.l7info(Options.prefixedBy(br), "services.backup.bos.create.start2", bo.getName(), String.valueOf(repoResponse));
        final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

        if (response.getResult() != REPOSITORY_RESULT.OK) {
            throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
        } else {
            final AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
            if (pbo == null) {
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object", bo.getName()));
            } else {
                AbstractPluginSavepoint reloadedPsp = null;

                for (AbstractPluginSavepoint boPsp : pbo.getSavepoints()) {
                    if (boPsp.getUuid().equals(uuid)) {
                        reloadedPsp = boPsp;
                        break;
                    }
                }

                if (reloadedPsp == null) {
                    throw new BackupDiscoveryServiceException(Lang.get("services.backup.bos.no.savepoint"));
                } else {
                    return reloadedPsp;
                }
            }
        }
    }

    /**
     * remove a savepoint
     *
     * @param bo           parent backup object
     * @param savepoints   savepoints to remove
     * @param removeAction reason of the removal
     * @param pl           callback to notify about the progress
     * @return destroy result
     * @throws BackupDiscoveryServiceException if operation fails
     */
    public DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoints(BackupObject bo, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {
        // Delegates to the operation, which uses the TenantLocal plugin service handed to it in
        // init.
        return destroyBackupObjectSavepointsOperation.run(bo, savepoints, removeAction, pl);
    }

    /**
     * Uploads a self backup file through the plugin. Without a progress listener, null progress
     * and stop callbacks are passed. The request carries two timestamps: DateTime.now in its
     * default string form and the current datetime formatted in English with getTimestampFormat10.
     * The returned object is attached only for an OK result whose plugin response is a
     * GetBackupObjectResponse.
     */
    public UploadSelfBackupResponse uploadSelfBackup(UploadSelfBackupRequest request) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(request.getBackupRepository(), false);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start", String.valueOf(pbr));

            final ProgressListener pl = request.getProgressListener();
            // Same integer division as maintenance: a plugin value of 4550 reports 45.
            final var pluginPl = pl == null ? null : (com.company.product.api.plugin.misc.progress.ProgressListener) i -> pl.report(i / 100);
            final var pluginStop = pl == null ? null : (StopCheckCallback) pl::isStopped;

            final DateTime timestamp = DatetimeUtils.getCurrentDatetime();
            final var createRequest = new CreateSelfBackupRequest(pbr, pluginPl, pluginStop,
                    request.getBackupUuid(),
                    request.getFile().getAbsolutePath(),
                    DateTime.now().toString(),
                    LocaleUtils.toStringEnglish(timestamp, LocaleUtils.getTimestampFormat10()),
                    createSelfBackupMetadata(request.getMetadata()));
            final RepositoryResponse pluginResponse = pluginRepositoryService.get().createSelfBackup(createRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start2", String.valueOf(pluginResponse));
            final RepositoryCallResponse repositoryCallResponse = BackupDiscoveryUtils.handlePluginCallResult(pluginResponse);

            final UploadSelfBackupResponse response = new UploadSelfBackupResponse(repositoryCallResponse.getResult(), repositoryCallResponse.isCanRetry());
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.upload.succeeded" : "services.backup.sbk.upload.failed",
                    response);
            if (response.getResult() == REPOSITORY_RESULT.OK && pluginResponse instanceof GetBackupObjectResponse repoResponse) {
                response.setBackupObject(repoResponse.getBackupObject());
            }
            return response;
        } catch (final Throwable t) {
            // Logs with the repository from the request, since pbr does not exist when conversion
            // itself failed.
            alerter.l7error(Options.prefixedBy(request.getBackupRepository()), "services.backup.sbk.upload.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Downloads a self backup recovery point into the request's target file. A non-OK result is
     * returned; only exceptions are wrapped.
     */
    public RepositoryCallResponse downloadSelfBackupFile(DownloadSelfBackupRequest request) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(request.getBackupRepository(), false);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start", String.valueOf(pbr));

            final ProgressListener pl = request.getProgressListener();
            final var pluginPl = pl == null ? null : (com.company.product.api.plugin.misc.progress.ProgressListener) i -> pl.report(i / 100);
            final var pluginStop = pl == null ? null : (StopCheckCallback) pl::isStopped;

            final var getRequest = new GetSelfBackupRequest(pbr, pluginPl, pluginStop,
                    request.getBackupUuid(), request.getSavepointUuid(), request.getTargetFile());
            final RepositoryResponse repoResponse = pluginRepositoryService.get().getSelfBackup(getRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start2", String.valueOf(repoResponse));
            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.download.succeeded" : "services.backup.sbk.download.failed",
                    response);

            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(request.getBackupRepository()), "services.backup.sbk.download.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * set immutability to savepoint object
     *
     * @param br                 backup object's original repository
     * @param bo                 backup object
     * @param savepoint          savepoint
     * @param retentionTimestamp retention timestamp
     * @return call result
     * @throws BackupDiscoveryServiceException
     */
    public RepositoryCallResponse setImmutableLockSavepointObject(final BackupRepository br, final BackupObject bo, final Savepoint savepoint, final long retentionTimestamp)
            throws BackupDiscoveryServiceException {
        // Names and uuids are read up front so both the success and failure logs can use them.
        final String backupObjectName = bo.getName();
        final String backupObjectUuid = bo.getUuid();
        final String savepointName = savepoint.getName();
        final String savepointUuid = savepoint.getUuid();
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.start", backupObjectName, backupObjectUuid, savepointName, savepointUuid, retentionTimestamp);
            final var pbr = toPluginType(br, false);

            // Encryption info is taken from the recovery point, with null as the second argument.
            BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
            SetObjectLockRequest request = new SetObjectLockRequest(pbr, backupObjectUuid, savepoint.getUuid(), retentionTimestamp, backupEncryptionInfo);
            final RepositoryResponse repoResponse = pluginRepositoryService.get().lockSavepointObject(request);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.response", backupObjectName, backupObjectUuid, savepointName, savepointUuid, String.valueOf(repoResponse));

            final RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            // A non-OK lock result is logged and thrown. The outer catch then logs it again under
            // the generic lock failure key and wraps it once more.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                final String errorMessage = Lang.get("services.backup.bo.lock.failed1", backupObjectName, backupObjectUuid, savepointName, savepointUuid, response.getResult());
                alerter.l7error(Options.prefixedBy(br), errorMessage);
                throw new BackupDiscoveryServiceException(errorMessage);
            }
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.success", backupObjectName, backupObjectUuid, savepointName, savepointUuid, bo);
            return response;
        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.lock.failed", backupObjectName, backupObjectUuid, Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Serializes the metadata with the shared Gson instance and encodes the JSON text as UTF-8
     * bytes.
     */
    private byte[] createSelfBackupMetadata(SelfBackupMetadata selfBackupMetadata) {
        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(selfBackupMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reattaches br and converts it inside a readAndReturn closure, returning only the plugin DTO.
     * In this class, true is passed by initializeRepository, updateBackupRepository, the three
     * repairs, metadata revert and removal, the folder calls and reloadSavepoint; the other
     * callers pass false.
     */
    public PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final BackupRepository br1 = gr.reattach(br);
                return (T) PluginDtoHelperService.toPluginType(gr, br1, useDesiredValues);
            }
        });
    }

    /**
     * Reattaches the object and returns its repository, also reattached, within one closure.
     */
    private BackupRepository getBr(final BackupObject bo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final BackupObject localBo = gr.reattach(bo);
                return (T) gr.reattach(localBo.getRepository());
            }
        });
    }

    /**
     * In multitenancy mode on the master tenant, only repositories with no tenant get backup
     * discovery; tenant-owned ones are created, opened or attached without it. In every other case
     * discovery is allowed.
     */
    private boolean allowDoDiscoverBackups(BackupRepository br) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            return br.getTenant() == null;
        } else {
            return true;
        }
    }

    /**
     * Serializes alarm updates per repository id on a shared monitor, so two updates for the same
     * repository do not interleave their clear-and-raise steps. The after snapshot is read inside
     * the lock. renewAlarms true re-raises existing alarms even when nothing is new.
     */
    public void checkAndNotifyCorruptedAlarm(BackupRepository br, RepositoryCorruptedInfo initiallyCorruptedInfo, boolean renewAlarms) throws BackupObjectServiceException {
        synchronized (corruptedAlarmMonitors.computeIfAbsent(br.getId(), l -> new Object())) {
            notifyCorruptedAlarms(br, initiallyCorruptedInfo, backupObjectService.getCorruptedInfo(br), renewAlarms);
        }
    }

    /**
     * Counts as new every id in the after set that is missing from the initial set; not-found
     * objects {1, 2} before and {2, 3} after give one new. Each alarm is cleared when nothing
     * remains, and is replaced with current totals when something is new or renewal is asked.
     * Otherwise it is left as it was.
     */
    private void notifyCorruptedAlarms(
            BackupRepository br,
            RepositoryCorruptedInfo initiallyCorruptedInfo,
            RepositoryCorruptedInfo afterCorruptedInfo,
            boolean renewAlarms) {
        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.after",
                afterCorruptedInfo.getTotalNotFoundBackupObject(),
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                afterCorruptedInfo.getTotalCorruptedSavepoint()
        );

        final Set<Long> initiallyNotFoundBo = initiallyCorruptedInfo.getNotFoundBackupObjectIdList();
        final Set<Long> initiallyNotFoundSp = initiallyCorruptedInfo.getNotFoundSavepointIdList();
        final Set<Long> initiallyCorruptedSp = initiallyCorruptedInfo.getCorruptedSavepointIdList();

        final Set<Long> afterCheckNotFoundBo = afterCorruptedInfo.getNotFoundBackupObjectIdList();
        final Set<Long> afterCheckNotFoundSp = afterCorruptedInfo.getNotFoundSavepointIdList();
        final Set<Long> afterCheckCorruptedSp = afterCorruptedInfo.getCorruptedSavepointIdList();

        final boolean hasSpCorruptedOrNotFound = afterCorruptedInfo.hasCorruptedOrNotFoundSavepoint();
        final boolean hasBoNotFound = afterCorruptedInfo.hasNotFoundBackupObject();

        // Difference compare with initial corrupted info.
        int newBoNotFoundCount = (int) afterCheckNotFoundBo.stream().filter(e -> !initiallyNotFoundBo.contains(e)).count();
        int newSpNotFoundCount = (int) afterCheckNotFoundSp.stream().filter(e -> !initiallyNotFoundSp.contains(e)).count();
        int newSpCorruptCount = (int) afterCheckCorruptedSp.stream().filter(e -> !initiallyCorruptedSp.contains(e)).count();

        alerter.l7info(Options.prefixedBy(br), "services.backup.corrupted.check.result",
                afterCorruptedInfo.getTotalNotFoundBackupObject(),
                newBoNotFoundCount,
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                newSpNotFoundCount,
                afterCorruptedInfo.getTotalCorruptedSavepoint(),
                newSpCorruptCount
        );

        // Create backup object not found alarm.
        if (!hasBoNotFound) {
            alerter.clearAlarmsForItem(br, EventError186.class);
        } else if (renewAlarms || newBoNotFoundCount > 0) {
            alerter.clearAlarmsForItem(br, EventError186.class);
            // The alarm carries the total of not-found objects after the check, not only the new
            // ones.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError186(afterCheckNotFoundBo.size(), br));
        }

        // Create savepoint not found or corrupted alarm.
        if (!hasSpCorruptedOrNotFound) {
            alerter.clearAlarmsForItem(br, EventError103.class);
        } else if (renewAlarms || newSpNotFoundCount > 0 || newSpCorruptCount > 0) {
            alerter.clearAlarmsForItem(br, EventError103.class);
            // Carries both totals: not-found and corrupted recovery points after the check.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError103(afterCheckNotFoundSp.size(), afterCheckCorruptedSp.size(), br));
        }
    }

    /**
     * Returns false at once for a repository with a master tenant vid. Otherwise it runs as system
     * in each other enabled local tenant, master included, and asks whether the path is used
     * there, stopping at the first yes. An error inside a tenant is logged, and that tenant counts
     * as not using the path.
     */
    public Boolean isBackupRepositoryPathUsedInOtherTenants(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            if (br.getMasterTenantVid() != null) {
                return false;
            }

            final Map<String, TenantInfo> enabledLocalTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            // A one-element array so the anonymous closure can write a result that the loop reads
            // afterwards.
            boolean[] used = new boolean[1];
            String currentTid = MultitenancyInfoService.getTenantIdentifier();

            // Check every other enabled tenant, running as system in that tenant.
            for (String tid : enabledLocalTenants.keySet()) {
                // The current tenant is skipped, and each candidate is checked again with
                // isEnabled at loop time.
                if (MultitenancyInfoService.isEnabled(tid) && !currentTid.equals(tid)) {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            try {
                                used[0] = backupRepositoryService.isRepositoryPathUsedInCurrentTenant(br);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                            return null;
                        }
                    }.runAsSystem(tid);

                    if (used[0]) {
                        break;
                    }
                }
            }

            return used[0];
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }

    }


    /**
     * A failed listing yields an empty list instead of an exception; only thrown errors are logged
     * and wrapped.
     */
    public List<String> getSubFolders(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, true);
            final RepositoryService pluginService = pluginRepositoryService.get();

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.list.start", String.valueOf(pbr));
            final GetFoldersResponse repoListResponse = pluginService.getSubFolders(pbr);

            final List<String> folders = repoListResponse.isSuccess() ? repoListResponse.getFolders() : Collections.emptyList();
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.list.finish", String.join(", ", folders));

            return folders;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.folder.list.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    public void createSubFolder(BackupRepository br, String folderUuid) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.create.start", folderUuid, String.valueOf(pbr));

            final RepositoryService pluginService = pluginRepositoryService.get();

            final RepositoryResponse response = pluginService.createSubFolder(pbr, folderUuid);

            // A non-success response throws with the plugin error in the message; the catch below
            // logs it again and wraps it.
            if (!response.isSuccess()) {
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.br.folder.create.failed", response.getError()));
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.create.finish", folderUuid);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.folder.create.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike createSubFolder, a failed delete is returned as a converted result, not thrown.
     */
    public RepositoryCallResponse deleteSubFolder(BackupRepository br, String folderUuid) throws BackupDiscoveryServiceException {
        try {
            final var pbr = toPluginType(br, true);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.delete.start", folderUuid, String.valueOf(pbr));

            final RepositoryService pluginService = pluginRepositoryService.get();
            final RepositoryResponse response = pluginService.deleteSubFolder(pbr, folderUuid);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.folder.delete.finish", folderUuid, response.toString());

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.folder.delete.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }
}
