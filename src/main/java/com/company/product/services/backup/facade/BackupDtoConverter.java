/*
 * Converts backup objects, backup repositories and savepoints between service models and API DTOs,
 * and turns a repository DTO back into an OpenBackupRepositoryRequest. Each conversion loads
 * related data as it goes: lock status, immutability, encryption, ransomware scan state,
 * transporter and tape placement, federated member statistics, tenant data and running operations.
 * The list conversions differ from the single-item ones in two ways. BackupObject lists use a
 * prefetched BackupObjectListSupport instead of one query per object. Repository lists share a set
 * of tenant ids whose federated member lock could not be read, so later members of that tenant
 * skip the lookup. Failures are mostly wrapped into the service exception of the method, but a few
 * lookups are deliberately logged and degraded to a flag or an empty result.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.FiJobRepositoryMemberStatsDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.location.dto.LocationDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FederatedMemberTenantLockService;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.operation.GetBackupObjectListSupportOperation;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.location.core.MapFeatureLabelRegistry;
import com.company.product.services.location.core.model.Location;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.savepoint.core.RansomwareScanStatusResolver;
import com.company.product.services.savepoint.core.SavepointExpiryFlag;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.JDBCException;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupDtoConverter {
    /**
     * Logs the failures that conversions choose to swallow, such as missing OS/CPU data,
     * unreadable federated member locks and failed FI job member statistics.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private LockService lockService;

    /**
     * Supplies the federated member lock status, activity and initiator that replace the plain
     * lock status for master members in the repository DTO.
     */
    @Autowired
    private FederatedMemberTenantLockService tenantMemberLockService;

    @Autowired
    private OperationService operationService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private JobService jobService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Looked up per hypervisor type in buildDto to resolve the CPU architecture of a backup
     * object's last savepoint.
     */
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Builds one DTO, querying each piece separately: job existence, latest savepoint date,
     * immutable repositories, encryption state and the ransomware scan status aggregated over all
     * savepoints.
     */
    public BackupObjectDto toDto(BackupObject bo) throws BackupObjectServiceException {
        LockedStatus lockedStatus = lockService.getLockedStatus(bo);
        DateTime lastSavepointCreatedDate = backupObjectService.getLatestSavepointCreatedDate(bo);
        // A null job UUID counts as no job without running the existence query.
        boolean existsJob = bo.getJobUuid() != null && gr.exists(Job.class, "uuid", bo.getJobUuid());

        ImmutableRepositoryIds immutableBrIdList = getImmutableRepositoryList(bo);

        // The encryption state pair is unpacked in buildDto: its first element becomes the
        // encryption state and its second the password state.
        CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(bo);

        return buildDto(bo, lockedStatus, lastSavepointCreatedDate, existsJob, immutableBrIdList, response, getBackupObjectRansomwareScanStatus(bo), bo.getLastSavepoint());
    }

    /**
     * Batch variant of toDto(BackupObject). A null or empty input returns an empty mutable list,
     * and otherwise one DTO is produced per object in input order.
     */
    public List<BackupObjectDto> toDtos(List<BackupObject> bos) throws BackupObjectServiceException {
        List<BackupObjectDto> result = new ArrayList<>(bos == null ? 0 : bos.size());

        // Returning before fetching support avoids building a list-support query for zero objects.
        if (bos == null || bos.isEmpty()) return result;

        // Fetched once for the whole list so that job existence, latest savepoint dates,
        // encryption and scan states and last savepoints are read from it by object id instead of
        // per object.
        GetBackupObjectListSupportOperation.BackupObjectListSupport support = backupObjectService.getBackupObjectListSupport(bos);

        for (BackupObject bo : bos) {
            LockedStatus lockedStatus = lockService.getLockedStatus(bo);
            boolean existsJob = support.isJobExists(bo.getJobUuid());

            // Only plain repositories use the prefetched immutability flags; objects without a
            // repository or on a federated repository still go through the per-object lookup.
            ImmutableRepositoryIds immutableBrIdList = resolveImmutableRepositoryList(bo, support);

            result.add(buildDto(bo, lockedStatus, support.getLatestSavepointCreatedDate(bo.getId()), existsJob,
                    immutableBrIdList, support.getEncryptionState(bo.getId()),
                    DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, support.getRansomwareScanStatus(bo.getId())), support.getLastSavepoint(bo.getId())));
        }

        return result;
    }

    /**
     * Shared by the single and batch paths, so every value that needs a query arrives as a
     * parameter. Only the OS/CPU lookup, the federated transporter lookup and the tape cartridge
     * lookup are still done here per object.
     */
    private BackupObjectDto buildDto(BackupObject bo, LockedStatus lockedStatus, DateTime lastSavepointCreatedDate,
                                     boolean existsJob, ImmutableRepositoryIds immutableBrIdList, CheckEncryptionStateResponse response, ApiConstants.RANSOMWARE_SCAN_STATUS ransomwareScanStatus,
                                     Savepoint lastSavepoint) throws BackupObjectServiceException {

        // Every id in the corrupted list was also added to the immutable list, so the second is a
        // subset of the first.
        List<Long> immutableSavePointBrIdList = immutableBrIdList.immutableRepositoryIds();
        List<Long> immutableCorruptedSavepointBrIdList = immutableBrIdList.immutableCorruptedRepositoryIds();

        BackupObjectDto dto = new BackupObjectDto()
                .setId(bo.getId())
                .setUuid(bo.getUuid())
                .setName(bo.getName())
                .setHasRootDisk(bo.hasRootDisk())
                .setUpdated(bo.getUpdated())
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
                .setSourceType(DtoHelperService.convertTo(BackupObjectDto.SOURCE_TYPE.class, bo.getSourceType()))
                .setCorrupted(bo.getStats().getCorrupted())
                .setNotFound(bo.getStats().getNotFound())
                .setConsumed(bo.getStats().getConsumed())
                .setStatus(bo.getStateInfo() != null ? DtoHelperService.convertTo(BackupObjectDto.STATUS.class, bo.getStateInfo().getStatus()) : null)
                .setProgress(bo.getStateInfo() != null ? bo.getStateInfo().getProgress() : null)
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setIsAccessible(bo.isAccessible())
                .setLastSavePointCreatedDate(lastSavepointCreatedDate)
                .setIsChild(bo.isChild())
                .setJobName(bo.getJobName())
                .setJobUuid(bo.getJobUuid())
                .setIsExistJob(existsJob)
                .setImmutableSavepointRepositoryIdList(immutableSavePointBrIdList)
                .setImmutableCorruptedSavepointRepositoryIdList(immutableCorruptedSavepointBrIdList)
                .setIsVmTemplate(bo.isVmTemplate())
                .setEncryptionState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_STATE.class, response.getEncryptionState().getOne()))
                .setPasswordState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_PASSWORD_STATE.class, response.getEncryptionState().getTwo()))
                .setCanProvidePassword(response.isCanProvidePassword())
                .setRansomwareScanStatus(ransomwareScanStatus);

        // Set OS & parse CPU architecture
        IntegrationHolder<SavepointFacadeIntegration> integrations = integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class);

        // OS and CPU architecture are only filled for hypervisor types that have a
        // SavepointFacadeIntegration; for others both stay unset.
        if (integrations.exists(bo.getHvType())) {
            try {
                String os = lastSavepoint != null ? lastSavepoint.getOs() : null;

                // The OS is set before the CPU lookup, so if that lookup throws, the DTO still
                // carries the OS while the CPU architecture stays unset.
                dto.setOs(os);
                dto.setCpuArchitecture(integrations.get(bo.getHvType()).getCpuArchitecture(lastSavepoint));
            } catch (SavepointServiceException e) {
                alerter.error("Cannot get the OS / CPU architecture of the last savepoint of the \"{0}\" backup object", bo.getName());
                alerter.error(e);
            }
        }

        // The repository and transporter vids come from the disk repository when there is one;
        // otherwise they come from the last tape cartridge holding the object.
        if (bo.getRepository() != null) {
            TransporterHost transporterHost;
            // For a federated repository the transporter comes from the member that actually
            // stored the last savepoint. Without a last savepoint it falls back to the federated
            // repository's own desired transporter.
            if (bo.getRepository().isFederatedRepository() && lastSavepoint != null) {
                BackupRepository lastBr = gr.get(BackupRepository.class, lastSavepoint.getActualRepositoryId());
                transporterHost = lastBr.getTransporterHostDesired();
            } else {
                transporterHost = bo.getRepository().getTransporterHostDesired();
            }

            dto.setRepositoryVid(InventoryTypeService.toVid(bo.getRepository()))
                    .setTransporterVid(transporterHost == null ? null : InventoryTypeService.toVid(transporterHost));
        } else {
            // With no repository and no cartridge, neither vid is set.
            TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(bo);

            if (cartridge != null) {
                dto.setRepositoryVid(InventoryTypeService.toVid(cartridge));
                // An OFFLINE cartridge still reports its repository vid but no transporter, and an
                // online cartridge reports a transporter only when its device has an assigned
                // transporter.
                if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                    TapeDevice tapeDevice = cartridge.getDevice();
                    dto.setTransporterVid(tapeDevice.getAssignedTransporter() == null ? null : InventoryTypeService.toVid(tapeDevice.getAssignedTransporter()));
                }
            }
        }

        return dto;
    }

    /**
     * Method "determine Ransomware Scan Status". This will return backup object scan status, return null for unsupported source type or hypervisor.
     *
     * @return scan status
     */
    public ApiConstants.RANSOMWARE_SCAN_STATUS getBackupObjectRansomwareScanStatus(BackupObject bo) throws BackupObjectServiceException {
        // Any failure, including runtime exceptions from the closure or the per-savepoint status
        // calls, is rethrown wrapped in BackupObjectServiceException.
        try {
            if (!RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType())) {
                return null;
            }

            // The savepoint collection is read inside gr.readAndReturn rather than directly from
            // the object; the unchecked cast assumes getSavepoints returns a List<Savepoint>.
            List<Savepoint> savepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) bo.getSavepoints();
                }
            });

            List<SavepointRansomwareScan.SCAN_STATUS> statuses = new ArrayList<>(savepoints.size());

            for (Savepoint savepoint : savepoints) {
                statuses.add(savepointService.determineSavepointRansomwareScanStatus(savepoint));
            }

            // The per-savepoint statuses, one per savepoint in collection order, are reduced to a
            // single object-level status by RansomwareScanStatusResolver; an object with no
            // savepoints passes an empty list.
            SavepointRansomwareScan.SCAN_STATUS status = RansomwareScanStatusResolver.resolveForBackupObject(statuses);

            return DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, status);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Batch counterpart of getImmutableRepositoryList: for a plain repository it answers from the
     * prefetched support flags. Each list then holds at most the repository's own id.
     */
    private ImmutableRepositoryIds resolveImmutableRepositoryList(BackupObject bo, GetBackupObjectListSupportOperation.BackupObjectListSupport support) {
        BackupRepository repository = bo.getRepository();

        // Without a repository or for a federated repository, resolve through the per-member default method.
        if (repository == null || repository.isFederatedRepository()) {
            return getImmutableRepositoryList(bo);
        }

        List<Long> immutableRepoIdList = new ArrayList<>();
        List<Long> immutableCorruptedRepoIdList = new ArrayList<>();

        // The corrupted flag is only consulted for immutable objects, which keeps the corrupted
        // list a subset of the immutable one, as in the per-object method.
        if (support.isImmutable(bo.getId())) {
            immutableRepoIdList.add(repository.getId());

            if (support.isImmutableCorrupted(bo.getId())) {
                immutableCorruptedRepoIdList.add(repository.getId());
            }
        }

        return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);
    }



    /**
     * Returns the repositories holding immutable savepoints of the object, plus the subset whose
     * immutable savepoints are corrupted or missing. Both lists are empty when the object has no
     * repository.
     */
    private ImmutableRepositoryIds getImmutableRepositoryList(BackupObject bo) {
        List<Long> immutableRepoIdList = new ArrayList<>();
        List<Long> immutableCorruptedRepoIdList = new ArrayList<>();

        if (bo.getRepository() == null) return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);

        if (bo.getRepository().isFederatedRepository()) {
            // Check each members
            List<Long> actualBrs = bo.getSavepoints().stream().map(Savepoint::getActualRepositoryId).distinct().toList();

            // Members are visited once each, in the order their ids first appear among the
            // savepoints. For example, savepoints stored in members 5, 5 and 9 lead to checks of 5
            // and 9 only.
            for (Long brmId : actualBrs) {
                BackupRepository brm = gr.get(BackupRepository.class, brmId);

                // Called first with false to test for any immutable savepoint in the member, and
                // again with true only for members that passed, to test for corrupted ones.
                if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, false)) {
                    immutableRepoIdList.add(brm.getId());

                    // Check if this member save point is corrupted
                    if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, true)) {
                        immutableCorruptedRepoIdList.add(brm.getId());
                    }
                }
            }
        } else {
            // Normal handling
            if (backupObjectService.hasImmutableSavepoint(bo)) {
                // For a non-federated repository the answer is either the repository's own id or
                // nothing, and the corrupted check only runs once immutability is confirmed.
                immutableRepoIdList.add(bo.getRepository().getId());

                // Check for immutable corrupted or missing savepoints
                if (backupObjectService.hasImmutableCorruptedOrMissingSavepoint(bo)) {
                    immutableCorruptedRepoIdList.add(bo.getRepository().getId());
                }
            }
        }

        return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);
    }

    /**
     * Pairs the two id lists passed to the DTO. The second list only ever contains ids that are
     * also in the first.
     */
    private record ImmutableRepositoryIds(List<Long> immutableRepositoryIds, List<Long> immutableCorruptedRepositoryIds) {
    }

    /**
     * Single-repository conversion with no shared unavailable-tenant set, so a failed federated
     * member lock read is never remembered across calls.
     */
    public BackupRepositoryDto toDto(BackupRepository br, DateTime now) throws BackupServiceException {
        return toDto(br, now, null);
    }

    /**
     * Package-private list conversion. One unavailable-tenant set is shared across the whole list,
     * so a database read failure on one master member of a tenant marks that tenant's later
     * members as unavailable without querying again.
     */
    List<BackupRepositoryDto> toDtoRepositoryList(List<BackupRepository> repositories, DateTime now) throws BackupServiceException {
        Set<Long> unavailableTenantIds = new HashSet<>();
        List<BackupRepositoryDto> result = new ArrayList<>(repositories.size());

        for (BackupRepository repository : repositories) {
            result.add(toDto(repository, now, unavailableTenantIds));
        }

        return result;
    }

    /**
     * Fills the repository DTO in stages. It maps the plain fields, then the federated member and
     * provider-specific fields, backup counts and maintenance schedules. Next come the alert and
     * lock takeover data, the transporter and repository locks, the running operation, tenant data
     * and the immutability, FI job and self backup flags. Any Throwable, including a rethrown lock
     * failure, ends up wrapped in BackupServiceException.
     */
    private BackupRepositoryDto toDto(BackupRepository br, DateTime now, Set<Long> unavailableTenantIds) throws BackupServiceException {
        try {
            // Missing stats yield zero sizes and counts rather than nulls. The two stored
            // passwords are never copied; the DTO only shows whether each is set, through a fixed
            // string versus null. An Azure blob type other than BLOCK_BLOB, including null, is
            // reported as PAGE_BLOB.
            BackupRepositoryDto dto = new BackupRepositoryDto()
                    .setId(br.getId())
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, br.getState()))
                    .setStatus(DtoHelperService.convertTo(BackupRepositoryDto.STATUS.class, br.getStateInfo().getStatus()))
                    .setChangeStatus(DtoHelperService.convertTo(BackupRepositoryDto.CHANGE_STATUS.class, br.getStateInfo().getChangeStatus()))
                    .setDataStorageType(DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()))
                    .setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
                    .setName(br.getNameDesired())
                    .setDescription(br.getDescriptionDesired())
                    .setSize(br.getStats() != null ? br.getStats().getCapacity() : 0L)
                    .setFree(br.getStats() != null ? br.getStats().getFreeSpace() : 0L)
                    .setAllocated(br.getStats() != null ? br.getStats().getAllocated() : 0L)
                    .setConsumed(br.getStats() != null ? br.getStats().getConsumed() : 0L)
                    .setAttached(br.getStateInfo().getAttached())
                    .setIsAccessible(br.isAccessible())
                    .setConsistent(br.getStateInfo().getConsistent())
                    .setLicensed(br.getStateInfo().getLicensed())
                    .setCreateIsPending(br.isCreatePending())
                    .setImportIsPending(br.isImportPending())
                    .setImportApprovalPending(br.isImportApprovalPending())
                    .setWasEdited(br.isChangePending())
                    .setWasDiscoveredOnce(!br.isCreateOrImportPending())
                    .setBackupCount(br.getStats() != null ? br.getStats().getBackupCount() : 0L)
                    .setPath(br.getPathDesired())
                    .setTransporterId(br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getId())
                    .setTransporterVid(br.getTransporterHostDesired() == null ? null : InventoryTypeService.toVid(br.getTransporterHostDesired()))
                    .setTransporterName(br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getName())
                    .setTransporterState(br.getTransporterHostDesired() == null ? null : DtoHelperService.convertTo(ApiConstants.STATE.class, br.getTransporterHostDesired().getState()))
                    .setTransporterCaps(getTransporterCapsMap(br))
                    .setUsername(br.getUsernameDesired())
                    .setPassword(!StringUtils.isEmpty(br.getPasswordDesired()) ? "$FAKE_PASSWORD$" : null)
                    .setAdvancedMountOptions(br.getAdvancedMountOptionsDesired())
                    .setStorageSize(br.getStorageSizeDesired())
                    .setChunkSize(br.getChunkSize())
                    .setVolumeType(br.getVolumeType())
                    .setAutoSize(br.getAutoSizeDesired())
                    .setIsStoreInSeparateFile(br.isIncrementalWithFullBackup())
                    .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
                    .setCompressionRatio(br.getCompressionRatio())
                    .setDeduplication(br.getDeduplication())
                    .setDeduplicationRatio(br.getDeduplicationRatio())
                    .setLogicalSize(br.getLogicalSize())
                    .setEncryption(br.getEncryption())
                    .setEncryptionPassword(!StringUtils.isEmpty(br.getEncryptionPassword()) ? "$FAKE_PASSWORD$" : null)
                    .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSyncDesired())
                    .setFederatedRepositoryId(br.getFederatedRepositoryId())
                    .setRepositoryType(DtoHelperService.convertTo(BackupRepositoryDto.REPOSITORY_TYPE.class, br.getRepositoryType()))
                    .setAzureBlobType(br.getAzureBlobType() != null && br.getAzureBlobType() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB ?
                            BackupRepositoryDto.AZURE_BLOB_TYPE.BLOCK_BLOB : BackupRepositoryDto.AZURE_BLOB_TYPE.PAGE_BLOB)
                    .setS3StorageClass(DtoHelperService.convertTo(BackupRepositoryDto.S3_STORAGE_CLASS.class, br.getS3StorageClassDesired()));

            // A member carries the federated repository's name, taken from the BackupRepository
            // with its federatedRepositoryId, and its own federated state.
            if (br.isFederatedRepositoryMember()) {
                dto.setFederatedRepositoryName(gr.get(BackupRepository.class, br.getFederatedRepositoryId()).getName());
                dto.setFederatedRepositoryState(DtoHelperService.convertTo(BackupRepositoryDto.FEDERATED_REPOSITORY_STATE.class, br.getStateInfo().getFederatedRepositoryState()));
            }

            // Handle amazon options
            if (br.getType() == BackupRepository.TYPE.AMAZON_S3 && br.getBucketDesired() != null) {
                // The provider branches are exclusive by repository type; the AWS branch is
                // skipped when no desired bucket is set, leaving the account, region and bucket
                // fields unset.
                Bucket bucket = br.getBucketDesired();

                dto.setAwsAccountId(bucket.getDiscoveryItem().getId())
                        .setAwsAccountName(bucket.getDiscoveryItem().getName())
                        .setRegionId(bucket.getRegion().getId())
                        .setRegionName(bucket.getRegion().getName())
                        .setBucketId(bucket.getId())
                        .setBucketName(bucket.getName());
            }
            // Handle wasabi options
            else if (br.getType() == BackupRepository.TYPE.WASABI && br.getWasabiBucketDesired() != null) {
                WasabiBucket wasabiBucket = br.getWasabiBucketDesired();

                dto.setWasabiAccountId(wasabiBucket.getDiscoveryItem().getId())
                        .setWasabiAccountName(wasabiBucket.getDiscoveryItem().getName())
                        .setWasabiRegionId(wasabiBucket.getRegion().getId())
                        .setWasabiRegionName(wasabiBucket.getRegion().getName())
                        .setWasabiBucketId(wasabiBucket.getId())
                        .setWasabiBucketName(wasabiBucket.getName());
            }
            // Handle Azure options
            else if (br.getType() == BackupRepository.TYPE.AZURE_BLOB && br.getContainerDesired() != null) {
                AzureBlobContainer container = br.getContainerDesired();
                dto.setAzureAccountId(container.getDiscoveryItem().getId())
                        .setAzureBlobContainerId(container.getId())
                        .setAzureAccountName(container.getDiscoveryItem().getStorageAccount())
                        .setAzureAccessTier(DtoHelperService.convertTo(BackupRepositoryDto.AZURE_ACCESS_TIER.class, container.getDiscoveryItem().getAccessTier()));
            }
            // Handle Backblaze options
            else if (br.getType() == BackupRepository.TYPE.BACKBLAZE && br.getBackblazeBucketDesired() != null) {
                BackblazeBucket backblazeBucket = br.getBackblazeBucketDesired();
                dto.setBackblazeAccountId(backblazeBucket.getDiscoveryItem().getId())
                        .setBackblazeAccountName(backblazeBucket.getDiscoveryItem().getName())
                        .setBackblazeRegionName(backblazeBucket.getDiscoveryItem().getRegion())
                        .setBackblazeBucketId(backblazeBucket.getId())
                        .setBackblazeBucketName(backblazeBucket.getName());
            }
            // Handle S3Compatible options
            else if (br.getType() == BackupRepository.TYPE.S3_COMPATIBLE) {
                S3CompatibleBucket s3CompatibleBucket = br.getS3CompatibleBucket();
                dto.setS3CompatibleAccountId(s3CompatibleBucket.getDiscoveryItem().getId())
                        .setS3CompatibleAccountName(s3CompatibleBucket.getDiscoveryItem().getName())
                        .setS3CompatibleRegionName(s3CompatibleBucket.getRegion().getName())
                        .setS3CompatibleBucketId(s3CompatibleBucket.getId())
                        .setS3CompatibleBucketName(s3CompatibleBucket.getName());
            }
            // Handle QuObject options
            else if (br.getType() == BackupRepository.TYPE.QUOBJECT) {
                QuObjectBucket quObjectBucket = br.getQuObjectBucket();
                dto.setQuObjectAccountId(quObjectBucket.getDiscoveryItem().getId())
                        .setQuObjectAccountName(quObjectBucket.getDiscoveryItem().getName())
                        .setQuObjectRegionName(quObjectBucket.getRegion().getName())
                        .setQuObjectBucketId(quObjectBucket.getId())
                        .setQuObjectBucketName(quObjectBucket.getName());
            }
            // Handle deduplication appliance options
            else if (br.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE) {
                // Backup immutability support is reported true only when the desired flag is
                // Boolean.TRUE; null counts as false.
                BackupRepositoryDto.DEVICE_TYPE deviceType = DtoHelperService.convertTo(BackupRepositoryDto.DEVICE_TYPE.class, br.getDeviceTypeDesired());

                dto.setDeviceType(deviceType)
                        .setConnectionType(DtoHelperService.convertTo(BackupRepositoryDto.CONNECTION_TYPE.class, br.getConnectionTypeDesired()))
                        .setServerName(br.getServerNameDesired())
                        .setCofcIdentifier(br.getCofcIdentifierDesired())
                        .setCatalystStoreName(br.getCatalystStoreNameDesired())
                        .setBackupImmutabilitySupport(Boolean.TRUE.equals(br.getBackupImmutabilitySupportDesired()));
            }
            // Handle Federated options
            else if (br.getType() == BackupRepository.TYPE.FEDERATED) {
                // Members are the repositories whose federatedRepositoryId equals this
                // repository's id.
                List<BackupRepository> repositoryMembers = gr.getMultipleByAttribute(BackupRepository.class, null, "federatedRepositoryId", br.getId());
                List<String> transporterVids = new ArrayList<>(repositoryMembers.size()); // repositoryMembers.size() is the highest
                List<String> transporterNames = new ArrayList<>(repositoryMembers.size());
                List<Long> repositoryMemberIds = new ArrayList<>(repositoryMembers.size());

                // One-element arrays hold the running member count and the sum of member space
                // statistics across the loop.
                final int[] totalAvailableMember = {0};
                final Long[] spaceStatistics = {0L};
                boolean hasLocalTenantMember = false;
                // Every member contributes its id and transporter. Only unlocked members add to
                // the available count and the space sum.
                for (BackupRepository member : repositoryMembers) {
                    TransporterHost memberTransporter = member.getTransporterHost();

                    String transporterVid = memberTransporter == null ? null : InventoryTypeService.toVid(memberTransporter);

                    // Transporter vids are deduplicated, and names are appended in the same step
                    // so both lists keep matching indices; members without a transporter add
                    // nothing.
                    if (transporterVid != null && !transporterVids.contains(transporterVid)) {
                        transporterVids.add(transporterVid);
                        transporterNames.add(memberTransporter.getName());
                    }

                    repositoryMemberIds.add(member.getId());

                    // Flag if it has local tenant repository / repository that's not associated with master tenant
                    if (br.getMasterTenantVid() != null && member.getMasterTenantVid() == null) {
                        hasLocalTenantMember = true;
                    }

                    // Only members that are not locked are counted
                    if (member.isFederatedRepositoryMemberLocked()) {
                        continue;
                    }

                    // Example: free space 1000 with unlocked members reporting 200 and 300 and one
                    // locked member reporting 500 gives availableFree 500 and totalAvailableMember
                    // 2.
                    totalAvailableMember[0] += 1;
                    spaceStatistics[0] = spaceStatistics[0] + federatedRepositorySpaceUsageStatisticService.getSpaceStatistic(member);
                }

                // hasBackupOnSeveralMembers is only queried when a local tenant member exists,
                // thanks to the short-circuit, and is false otherwise.
                dto.setAvailableFree(br.getFreeSpace() - spaceStatistics[0])
                        .setTotalAvailableMember(totalAvailableMember[0])
                        .setFederatedRepositoryMembers(repositoryMemberIds)
                        .setTransporterVids(transporterVids)
                        .setTransporterNames(transporterNames)
                        .setHasLocalTenantMember(hasLocalTenantMember) // flag if it has local tenant repository / repository that's not associated with master tenant
                        .setHasBackupOnSeveralMembers(hasLocalTenantMember && backupObjectService.hasBackupOnSeveralMembers(br));
            }

            // Runs after the stats-based backup count was set, and may overwrite it with the
            // per-hypervisor total for repositories without a tenant.
            setupBackupCountMap(br, dto);
            setupAwsBackupRootDiskMap(br, dto);

            // Without maintenance info, none of the schedule or override fields are set on the
            // DTO.
            BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();

            if (maintenanceInfo != null) {
                dto.setSelfHeal(maintenanceInfo.getSelfHealDesired())
                        .setUseSelfHealSchedule(maintenanceInfo.getUseSelfHealScheduleDesired())
                        .setUseVerificationSchedule(maintenanceInfo.getUseVerificationScheduleDesired())
                        .setUseConsolidationSchedule(maintenanceInfo.getUseConsolidationScheduleDesired())
                        .setUseDetachSchedule(maintenanceInfo.getUseDetachScheduleDesired());

                Schedule schedule = maintenanceInfo.getSelfHealScheduleDesired();
                dto.setSelfHealSchedule(schedule == null ? null : DtoHelperService.create(schedule))
                        .setSelfHealOverrideJobs(maintenanceInfo.getSelfHealOverrideJobsDesired());

                schedule = maintenanceInfo.getVerificationScheduleDesired();
                dto.setVerificationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
                        .setVerificationOverrideJobs(maintenanceInfo.getVerificationOverrideJobsDesired());

                schedule = maintenanceInfo.getConsolidationScheduleDesired();
                dto.setConsolidationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
                        .setConsolidationOverrideJobs(maintenanceInfo.getConsolidationOverrideJobsDesired());

                schedule = maintenanceInfo.getDetachScheduleDesired();
                dto.setDetachSchedule(schedule == null ? null : DtoHelperService.create(schedule));

                schedule = maintenanceInfo.getAttachScheduleDesired();
                dto.setAttachSchedule(schedule == null ? null : DtoHelperService.create(schedule))
                        .setDeleteAndRecreateOnAttach(maintenanceInfo.getDeleteAndRecreateOnAttachDesired());
            }

            // The progress set here is replaced by the operation-based progress in the later
            // block.
            dto.setProgress(br.getStateInfo().getProgress())
                    .setPreventModification(br.getPreventModification());

            Alert alert;

            // The alert is captured here because its custom info is read again below as the lock
            // holder text.
            if ((alert = br.getStateInfo().getAlert()) != null) {
                dto.setAlertErrorCode(alert.getErrorCode())
                        .setAlertTitle(br.getStateInfo().getAlert().getTitle())
                        .setAlertDescription(br.getStateInfo().getAlert().getDescription());
            }

            // The current transporter, not the desired one, identifies the previous lock holder
            // for takeover.
            TransporterHost previousTransporter = br.getTransporterHost();

            String lockHolderText = alert == null ? null : alert.getCustomInfo();
            // A takeover for the lock holder needs both alert custom info and the LOCK_HOLDER
            // offer type.
            boolean forHolder = lockHolderText != null && br.getLockTakeoverOffer() == BackupRepository.LOCK_TAKEOVER_OFFER.LOCK_HOLDER;
            // Example: takeover available, offer not LOCK_HOLDER, previous transporter present
            // gives offered true with the transporter's name and no holder text. With LOCK_HOLDER
            // and custom info, the text is shown and the name is omitted.
            boolean lockTakeoverOffered = br.isLockTakeoverAvailable() && (forHolder || previousTransporter != null);

            dto.setLockTakeoverOffered(lockTakeoverOffered)
                    .setLockHolderTransporterName(lockTakeoverOffered && !forHolder ? previousTransporter.getName() : null)
                    .setLockHolderText(lockTakeoverOffered && forHolder ? lockHolderText : null);

            // It won't have transporter lock if it's federated repository
            LockedStatus transporterLockedStatus;

            // Federated repositories and repositories without a desired transporter get an
            // unlocked status with empty reason lists instead of a lock query.
            if (br.isFederatedRepository() || br.getTransporterHostDesired() == null) {
                transporterLockedStatus = new LockedStatus(false, false, Collections.emptyList(), Collections.emptyList());
            } else {
                transporterLockedStatus = this.lockService.getLockedStatus(br.getTransporterHostDesired());
            }

            // For master members this status may be replaced by the federated member lock status
            // below; it stays as read here when that lookup is skipped or fails.
            LockedStatus lockedStatus = this.lockService.getLockedStatus(br);

            if (FederatedMemberTenantLockService.isMasterMember(br)) {
                // The tenant id is only resolved when a shared set was supplied, so single
                // conversions never consult or fill the set.
                Long tenantId = unavailableTenantIds != null && br.getTenant() != null ? br.getTenant().getId() : null;
                if (tenantId != null && unavailableTenantIds.contains(tenantId)) {
                    dto.setFederatedMemberLockUnavailable(true);
                } else {
                    try {
                        // On success, both the lock status and the lock activity and initiator
                        // come from the tenant member lock service.
                        FederatedMemberTenantLockService.MemberLockInfo lockInfo = tenantMemberLockService.getLockInfo(br, lockedStatus);
                        lockedStatus = lockInfo.status();
                        dto.setFederatedMemberLockActivity(lockInfo.activity())
                                .setFederatedMemberLockInitiator(lockInfo.initiator());
                    } catch (Exception e) {
                        // An interruption, whether flagged on the thread or found in the cause
                        // chain, restores the interrupt flag and rethrows. The outer catch then
                        // wraps it in BackupServiceException.
                        if (Thread.currentThread().isInterrupted()
                                || ExceptionUtils.indexOfType(e, InterruptedException.class) >= 0) {
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                        // A database read failure that is not a TenantLockReadException propagates
                        // and fails the conversion. TenantLockReadException, and failures that are
                        // not database reads, are logged and downgraded.
                        if (!(e instanceof FederatedMemberTenantLockService.TenantLockReadException)
                                && isDatabaseReadFailure(e)) {
                            throw e;
                        }
                        // The DTO is still produced, marked lock-unavailable, with the lock status
                        // read before the lookup.
                        alerter.error(e);
                        dto.setFederatedMemberLockUnavailable(true);
                        // Only a database read failure marks the tenant as unavailable for the
                        // remaining members of the same tenant.
                        if (tenantId != null && isDatabaseReadFailure(e)) {
                            unavailableTenantIds.add(tenantId);
                        }
                    }
                }
            }

            // The running operation is looked up by the repository's vid built from its resource
            // type and DTO id.
            Operation operation = this.operationService.getUnique(InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, dto.getId()));
            // Precedence: the operation's create time, else the added time while import approval
            // is pending, else null.
            DateTime operationStart = operation != null ? operation.getCreateTime() : (br.isImportApprovalPending() ? br.getAdded() : null);

            // The relative start is 0 when there is no start time, and progress comes from the
            // operation's listener or is 0 without an operation.
            dto.setOperationStart(operationStart)
                    .setOperationStartRelative(operationStart == null ? 0 : RenderingUtils.msRelative(operationStart, now))
                    .setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress())
                    .setTransporterLockedExclusive(transporterLockedStatus.isExclusive())
                    .setTransporterLockedReasons(dtoHelperService.getLockReasons(transporterLockedStatus))
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

            // Tenant fields depend on the mode. A master tenant sees the repository's local tenant
            // and the transporter's assigned tenants, while any other tenant only sees the master
            // tenant vid.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                if (MultitenancyInfoService.isMasterTenant()) {
                    Tenant tenant = br.getTenant();

                    if (tenant != null) {
                        // The tenant is passed through gr.reattach before its name is read.
                        tenant = gr.reattach(br.getTenant());

                        dto.setLocalTenantVid(InventoryTypeService.toVid(tenant));
                        dto.setLocalTenantName(tenant.getName());
                    }

                    // Federated repository always related with all tenant data in member
                    // So, there's no need to add transporter tenant as assigned tenant in dto
                    if (!br.isFederatedRepository()) {
                        TransporterHost transporterHost = br.getTransporterHostDesired();

                        if (transporterHost != null && transporterHost.getTenants() != null) {
                            dto.setTransporterAssignedTenantVids(transporterHost.getTenants().stream().map(assignedTenant -> InventoryTypeService.toVid(assignedTenant)).collect(Collectors.toList()));
                        }
                    }

                } else {
                    // Outside master tenant mode only the master tenant vid is exposed; no local
                    // tenant or transporter tenant data is set.
                    dto.setMasterTenantVid(br.getMasterTenantVid());
                }
            }

            boolean hasImmutableSavepoint = backupRepositoryService.hasImmutableSavepoint(br);

            // FI job repositories report the federated maintenance-interrupted flag instead of the
            // plain one.
            dto.setObjectLockSupported(br.isImmutableObjectLockSupported())
                    .setHasImmutableSavepoint(hasImmutableSavepoint)
                    .setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivilegesDesired())
                    .setMaintenanceInterrupted(br.isFiJobRepository() ? br.getStateInfo().getFederatedMaintenanceInterrupted() : br.getStateInfo().getMaintenanceInterrupted());

            if (br.isFiJobRepository()) {
                dto.setFiJobRepositoryMemberStatsDto(createFiJobRepositoryMemberStats(br));
            }

            // A repository counts as having a self backup if it holds a self backup object or is a
            // self backup target; the target check only runs when the first is false.
            boolean hasSelfBackup = backupObjectService.hasSelfBackupObject(br) || selfBackupService.isBackupTarget(br);

            dto.setHasSelfBackup(hasSelfBackup);

            // The job query only runs for repositories that support immutable object lock, and a
            // JobServiceException leaves the flag false.
            boolean hasJobUseImmutable = false;
            if (br.isImmutableObjectLockSupported()) {
                try {
                    hasJobUseImmutable = jobService.hasImmutableJobUseRepository(InventoryTypeService.toVid(br));
                } catch (JobServiceException e) {
                    // Ignored: treated as no job using the immutable repository
                }
            }

            dto.setHasJobUseImmutable(hasJobUseImmutable).setSupportFederatedRepository(br.isSupportFederatedRepository());
            // The location DTO is built even when enableLocation is not true, as long as a
            // location is set.
            dto.setEnableLocation(BooleanUtils.isTrue(br.getEnableLocation())).setLocationDto(br.getLocation() == null ? null : this.toDto(br.getLocation()));
            dto.setImportStorageClassNotMatch(br.getStateInfo().getImportStorageClassNotMatch());

            return dto;
        } catch (Throwable t) {
            // Everything above, including a rethrown lock or interruption failure, reaches callers
            // as BackupServiceException.
            throw new BackupServiceException(t);
        }
    }

    /**
     * Walks the whole cause chain, matching subclasses too, so a JDBC, SQL or transaction-creation
     * failure wrapped at any depth counts as a database read failure.
     */
    private static boolean isDatabaseReadFailure(Exception failure) {
        return ExceptionUtils.indexOfType(failure, JDBCException.class) >= 0
                || ExceptionUtils.indexOfType(failure, SQLException.class) >= 0
                || ExceptionUtils.indexOfType(failure, CannotCreateTransactionException.class) >= 0;
    }

    /**
     * Lists stats for the non-FI members of the federated repository, in member order. It appends
     * the FI job repository's own stats last, but only when at least one member entry exists, the
     * repository appears among its own members and it consumes storage directly.
     */
    public List<FiJobRepositoryMemberStatsDto> createFiJobRepositoryMemberStats(BackupRepository br) throws BackupServiceException {
        List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStatsDtos = new ArrayList<>();
        List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
        BackupRepository fiJobRepositoryItself = null;

        for (BackupRepository member : repositoryMembers) {
            // FI job repositories are left out of the member stats; the repository itself is remembered for its own stats
            if (member.isFiJobRepository()) {
                // Other FI job repositories among the members are skipped without being
                // remembered; only the one whose id matches br is kept for its own stats.
                if (Objects.equals(member.getId(), br.getId())) {
                    fiJobRepositoryItself = member;
                }

                continue;
            }

            FiJobRepositoryMemberStatsDto statsDto = new FiJobRepositoryMemberStatsDto();

            statsDto.setConsumed(member.getConsumed())
                    .setCompressionRatio(member.getCompressionRatio())
                    .setDeduplicationRatio(member.getDeduplicationRatio())
                    .setLogicalSize(member.getLogicalSize());

            fiJobRepositoryMemberStatsDtos.add(statsDto);
        }

        // Add the FI job repository's own stats when there are member stats
        if (!fiJobRepositoryMemberStatsDtos.isEmpty() && fiJobRepositoryItself != null) {
            // Example: members [br (FI, rawConsumed 50), m1, m2] give [m1, m2, own]; with
            // rawConsumed 0 or null the result is [m1, m2], and with no non-FI members it is
            // empty.
            FiJobRepositoryMemberStatsDto ownStatsDto = createOwnFiJobRepositoryStats(fiJobRepositoryItself);
            if (ownStatsDto != null) {
                fiJobRepositoryMemberStatsDtos.add(ownStatsDto);
            }
        }

        return fiJobRepositoryMemberStatsDtos;
    }

    // Builds the FI job repository's own stats, but only when the FI repository itself directly
    // consumes storage (rawConsumed > 0); otherwise the entry is omitted.
    private FiJobRepositoryMemberStatsDto createOwnFiJobRepositoryStats(BackupRepository fiJobRepository) {
        // Own stats use the raw consumed and raw logical size from stats rather than the
        // repository's aggregated values; missing stats give no entry.
        BackupRepositoryStats stats = fiJobRepository.getStats();
        Long ownConsumed = stats == null ? null : stats.getRawConsumed();
        if (ownConsumed != null && ownConsumed > 0) {
            return new FiJobRepositoryMemberStatsDto()
                    .setConsumed(ownConsumed)
                    .setCompressionRatio(fiJobRepository.getCompressionRatio())
                    .setDeduplicationRatio(fiJobRepository.getDeduplicationRatio())
                    .setLogicalSize(stats.getRawLogicalSize());
        }
        return null;
    }

    /**
     * Logs any Exception and returns null, so callers can tell a failed lookup (null) from a
     * repository without member stats (empty list).
     */
    public List<FiJobRepositoryMemberStatsDto> createFiJobRepositoryMemberStatsOrNull(BackupRepository br) {
        try {
            return createFiJobRepositoryMemberStats(br);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * The address passes through MapFeatureLabelRegistry together with the feature label found at
     * the location's coordinates; latitude and longitude are copied unchanged.
     */
    private LocationDto toDto(Location location) {
        return new LocationDto().setId(location.getId())
                .setName(location.getName())
                .setAddress(MapFeatureLabelRegistry.toRegisteredAddress(location.getAddress(), MapFeatureLabelRegistry.featureLabelAt(location.getLatitude(), location.getLongitude())))
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude());
    }

    /**
     * Counts AWS backup objects with a root disk, grouped by converted hypervisor type and then by
     * source type; objects without a root disk are not counted. SaaS repositories skip the query
     * and get an empty map.
     */
    private void setupAwsBackupRootDiskMap(BackupRepository br, BackupRepositoryDto dto) throws BackupObjectServiceException {
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupHasRootDiskMap;

        if (br.getDataStorageType() != BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY) {
            List<BackupObject> boList = backupObjectService.getByRepositoryAndHvType(br, CommonConstants.HvType.AWS);

            hvTypeBackupHasRootDiskMap = new LinkedHashMap<>();
            for (BackupObject bo : boList) {
                // Example: three root-disk objects of source type S and one without a root disk
                // give {AWS: {S: 3}}. The outer map keeps first-seen hypervisor order.
                if (bo.hasRootDisk()) {
                    ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType());
                    Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> currentBackupHasRootDiskCount = hvTypeBackupHasRootDiskMap.computeIfAbsent(hvType, k -> new HashMap<>());

                    ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType = DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType());
                    // A missing count starts at zero, so the first object of a source type stores
                    // 1.
                    Long total = currentBackupHasRootDiskCount.get(sourceType);
                    if (total == null) {
                        total = 0L;
                    }
                    currentBackupHasRootDiskCount.put(sourceType, total + 1L);
                }
            }
        } else {
            hvTypeBackupHasRootDiskMap = Collections.emptyMap();
        }

        dto.setHvTypeBackupHasRootDiskCount(hvTypeBackupHasRootDiskMap);
    }

    /**
     * Converts the per-hypervisor, per-source-type counts to API enums while summing every count
     * into a total.
     */
    private void setupBackupCountMap(BackupRepository br, BackupRepositoryDto dto) throws BackupObjectServiceException {
        Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> hvTypeBackupCountMapRaw = backupObjectService.getPerHypervisorCount(br);
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupCountMap = new HashMap<>();

        long total = 0;
        for (Map.Entry<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> entry : hvTypeBackupCountMapRaw.entrySet()) {
            Map<BackupObject.SOURCE_TYPE, Long> valueSourceTypeRaw = entry.getValue();
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> valueSourceType = new HashMap<>();
            for (Map.Entry<BackupObject.SOURCE_TYPE, Long> entrySourceType : valueSourceTypeRaw.entrySet()) {
                valueSourceType.put(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, entrySourceType.getKey()), entrySourceType.getValue());
                total += entrySourceType.getValue();
            }

            // Hypervisors whose inner map is empty are left out of the DTO map, though their
            // counts, if any, were already summed.
            if (!valueSourceType.keySet().isEmpty()) {
                hvTypeBackupCountMap.put(DtoHelperService.convertTo(ApiConstants.HvType.class, entry.getKey()), valueSourceType);
            }
        }

        dto.setHvTypeBackupCount(hvTypeBackupCountMap);

        // Only repositories without a tenant replace the stats-based backup count with this total;
        // tenant repositories keep the value from stats.
        if (br.getTenant() == null) {
            dto.setBackupCount(total);
        }
    }

    /**
     * Wraps a full repository DTO converted at the current time. Without an execution it reports
     * no last run; otherwise the last run status comes from the execution's state. Any failure is
     * rethrown as BackupObjectServiceException.
     */
    public RepositoryMaintenanceInfoDto toRepoMaintenanceInfoDto(BackupRepository br, MaintenanceExecution execution, CalendarEventDto.TYPE calendarEventType) throws BackupObjectServiceException {
        try {
            RepositoryMaintenanceInfoDto dto = new RepositoryMaintenanceInfoDto()
                    .setBackupRepository(toDto(br, DatetimeUtils.getCurrentDatetime()))
                    .setType(calendarEventType);

            if (execution == null) {
                dto.setHasLastRunMaintenace(false);
                return dto;
            }

            dto.setHasLastRunMaintenace(true);

            MaintenanceExecution.STATE executionState = execution.getState();
            ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS eventStatus = DtoHelperService.convertTo(ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class, executionState);
            
            dto.setLastRunStatus(eventStatus);

            return dto;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Read-only transaction that never rolls back on failure. The scan status is computed inside
     * when the hypervisor and source type support ransomware scanning.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void setOtherSavepointInfo(Long boId, Savepoint sp, SavepointDto dto,
                                      CollectFullSavepointsCorruptionStateResponse stateInfo, Savepoint previousSavepoint) {
        setOtherSavepointInfo(boId, sp, dto, stateInfo, previousSavepoint, false, null);
    }

    /**
     * Uses the caller's precomputed scan status as is, even when it is null, and skips the
     * per-savepoint scan lookup.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void setOtherSavepointInfoWithScanStatus(Long boId, Savepoint sp, SavepointDto dto,
                                                    CollectFullSavepointsCorruptionStateResponse stateInfo, Savepoint previousSavepoint,
                                                    ApiConstants.RANSOMWARE_SCAN_STATUS scanStatus) {
        setOtherSavepointInfo(boId, sp, dto, stateInfo, previousSavepoint, true, scanStatus);
    }

    /**
     * Fills the savepoint DTO's derived flags: accessibility, immutability and expiry,
     * last-remaining FULL status, dependent savepoint, ransomware scan status and root disk. The
     * backup object must exist or the validation assertion fails.
     */
    private void setOtherSavepointInfo(Long boId, Savepoint sp, SavepointDto dto,
                                      CollectFullSavepointsCorruptionStateResponse stateInfo, Savepoint previousSavepoint,
                                      boolean hasScanStatusSnapshot, ApiConstants.RANSOMWARE_SCAN_STATUS scanStatus) {
        boolean shouldCheckDependentSp, isImmutableSavepoint = false, hasImmutableExpired = false, isAccessible;
        boolean isRansomwareScanSupported, shouldCheckImmutableSavepoint = false;
        Savepoint lastUncorruptedSp, lastCorruptedSp;
        boolean hasDependentSp, isLastCorruptedRemaining = false, isLastUncorruptedRemaining = false;
        int totalUncorruptedSpCount, totalCorruptedSpCount;
        DateTime repositoryTime = null, immutableExpired = null;

        BackupObject bo = gr.get(BackupObject.class, boId);
        ValidationUtils.assertNotNull(bo, "common.no.item");
        BackupRepository repository = gr.reattach(bo.getRepository());

        if (repository != null) {
            // Dependent savepoints only matter for the INCREMENTAL_WITH_FULL_BACKUPS storage type,
            // and for objects without a repository.
            shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
            // The repository time is only fetched for object-lock repositories, where it drives
            // the immutability and expiry checks.
            repositoryTime = shouldCheckImmutableSavepoint ? backupRepositoryService.getRepositoryTime(repository) : null;
        } else {
            // Without a repository, dependent savepoints are always checked.
            shouldCheckDependentSp = true;
        }

        if (shouldCheckImmutableSavepoint) {
            immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
            isImmutableSavepoint = immutableExpired != null;
            hasImmutableExpired = savepointService.isImmutableExpired(sp, repositoryTime);
        }

        // A dependent savepoint exists when the previous savepoint is an INCREMENTAL that is not
        // pending removal and this storage layout tracks dependents.
        hasDependentSp = shouldCheckDependentSp && previousSavepoint != null && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL) && !previousSavepoint.isPendingRemoval();

        lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
        lastCorruptedSp = stateInfo.getLastCorruptedSp();
        totalUncorruptedSpCount = stateInfo.getHealthy();
        totalCorruptedSpCount = stateInfo.getCorrupted();

        // Only FULL savepoints can be last-remaining. Uncorrupted wins: the corrupted case is only
        // checked when no healthy savepoints exist.
        if (sp.getType() == Savepoint.TYPE.FULL) {
            // Check if it is the last remaining FULL, uncorrupted or corrupted
            if (totalUncorruptedSpCount == 1) {
                // Example: healthy count 1 with lastUncorruptedSp id 42 and this savepoint id 42
                // sets isLastUncorruptedRemaining; a healthy count of 2 sets neither flag.
                if (lastUncorruptedSp != null && sp.getId().equals(lastUncorruptedSp.getId())) {
                    isLastUncorruptedRemaining = true;
                }
            } else if (totalUncorruptedSpCount == 0) {
                // Requires zero healthy savepoints and exactly one corrupted one, which must be
                // this savepoint.
                if (totalCorruptedSpCount == 1 && lastCorruptedSp != null && sp.getId().equals(lastCorruptedSp.getId())) {
                    isLastCorruptedRemaining = true;
                }
            }
        }

        // Accessibility starts from the backup object and can only be narrowed by the repository
        // that actually holds the savepoint.
        isAccessible = bo.isAccessible();

        // if saving point created in federated repository, then check status of federated member that save the data
        if (isAccessible && repository != null && BackupRepository.TYPE.FEDERATED == repository.getType()) {
            // In a federated repository the holding member must exist, be accessible and be
            // attached; a null member id makes the savepoint inaccessible.
            isAccessible = isFederatedMemberUsable(sp.getActualRepositoryId());
        } else if (isAccessible && sp.getActualRepositoryId() != null) {
            // Outside federated repositories, including objects without a repository, the actual
            // repository's accessibility decides when the savepoint records one.
            BackupRepository actualRepository = gr.get(BackupRepository.class, sp.getActualRepositoryId());
            isAccessible = actualRepository.isAccessible();
        }

        isRansomwareScanSupported = RansomwareUtils.isRansomwareScanSupported(bo.getHvType(), bo.getSourceType());

        // The scan status is computed here only without a caller snapshot and for supported
        // hypervisor and source types; otherwise it stays null.
        SavepointRansomwareScan.SCAN_STATUS lastScanStatus = !hasScanStatusSnapshot && isRansomwareScanSupported
                ? savepointService.determineSavepointRansomwareScanStatus(sp)
                : null;

        // The expiry flag is evaluated against a reference built from the repository time and the
        // current time, so object-lock repositories can use the repository clock.
        DateTime expirationReference = BackupRepositoryService.resolveExpirationReference(repositoryTime, DatetimeUtils.getCurrentDatetime());

        // The scan status precedence is the caller snapshot if one was given, else the converted
        // computed status, else null.
        dto.setAccessible(isAccessible)
                .setImmutableExpired(immutableExpired)
                .setHasImmutableExpired(hasImmutableExpired)
                .setHasExpired(SavepointExpiryFlag.of(sp, expirationReference))
                .setImmutableSavepoint(isImmutableSavepoint)
                .setLastCorruptedRemaining(isLastCorruptedRemaining)
                .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                .setHasDependentSp(hasDependentSp)
                .setRansomwareScanStatus(hasScanStatusSnapshot ? scanStatus : lastScanStatus != null ? DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, lastScanStatus) : null);

        // The root disk flag is only set for objects that support root disks; the savepoint must
        // survive gr.reattach or the assertion fails.
        if (bo.supportsRootDisk()) {
            Savepoint attachedSavepoint = gr.reattach(sp);

            ValidationUtils.assertNotNull(attachedSavepoint, "common.no.item");

            dto.setHasRootDisk(attachedSavepoint.hasRootDisk());
        }
    }

    /**
     * A member is usable only when it exists, is accessible and its attached flag is Boolean.TRUE;
     * a null attached flag counts as detached.
     */
    private boolean isFederatedMemberUsable(Long memberId) {
        BackupRepository member = memberId == null ? null : gr.get(BackupRepository.class, memberId);
        return member != null && member.isAccessible() && Boolean.TRUE.equals(member.getStateInfo().getAttached());
    }

    /**
     * For a plain repository it returns the desired transporter's capabilities. For a federated
     * repository it merges all members' maps. A BackupServiceException from the member lookup
     * yields an empty map.
     */
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(BackupRepository br) {
        TransporterHost transporter = null;

        try {
            // The first member's map becomes the result, and later members can only turn its null
            // or false entries into their own value for that key. Keys absent from the first map
            // never appear.
            if (br.isFederatedRepository()) {
                Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMap = null;

                List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);

                for (BackupRepository member : repositoryMembers) {
                    Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMapMember = dtoHelperService.getTransporterCapsMap(member.getTransporterHostDesired());

                    if (capsMap == null) {
                        capsMap = capsMapMember;
                        continue;
                    }

                    // Example: first member {A: false, B: true} and second {A: true, B: false}
                    // give {A: true, B: true}.
                    for (Map.Entry<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> entry : capsMap.entrySet()) {
                        if (entry.getValue() == null || !entry.getValue()) {
                            entry.setValue(capsMapMember.get(entry.getKey()));
                            continue;
                        }
                    }
                }

                // With no members the result is null rather than an empty map.
                return capsMap;
            }

            transporter = br.getTransporterHostDesired();

            return dtoHelperService.getTransporterCapsMap(transporter);
        } catch (BackupServiceException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Copies a repository DTO into an OpenBackupRepositoryRequest. It derives the path and
     * credentials per repository type, and for object-storage types takes both from the stored
     * discovery item and bucket rather than the DTO.
     */
    public void fillData(BackupRepositoryDto dto, OpenBackupRepositoryRequest request) {
        boolean isCifsShare = dto.getType() == BackupRepositoryDto.TYPE.SHARE;
        boolean isNfsShare = dto.getType() == BackupRepositoryDto.TYPE.NFS_SHARE;
        boolean isAmazonEBS = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS;
        boolean isDeduplicationAppliance = dto.getType() == BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE;
        boolean isHpe = isDeduplicationAppliance && dto.getDeviceType() == BackupRepositoryDto.DEVICE_TYPE.HPE;
        boolean isIPAddress = isHpe && dto.getConnectionType() == BackupRepositoryDto.CONNECTION_TYPE.IP;
        boolean isAmazonS3 = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_S3;
        boolean isWasabi = dto.getType() == BackupRepositoryDto.TYPE.WASABI;
        boolean isAzureBlob = dto.getType() == BackupRepositoryDto.TYPE.AZURE_BLOB;
        boolean isBackblaze = dto.getType() == BackupRepositoryDto.TYPE.BACKBLAZE;
        boolean isS3Compatible = dto.getType() == BackupRepositoryDto.TYPE.S3_COMPATIBLE;
        boolean isQuObject = dto.getType() == BackupRepositoryDto.TYPE.QUOBJECT;

        // DTO credentials are kept only for SHARE repositories and HPE appliances, and mount
        // options only for SHARE and NFS_SHARE; other types send null unless a branch below sets
        // them.
        String username = isCifsShare || isHpe ? dto.getUsername() : null;
        String password = isCifsShare || isHpe ? dto.getPassword() : null;
        String advancedMountOptions = isCifsShare || isNfsShare ? dto.getAdvancedMountOptions() : null;
        // The encryption password is forwarded only for LOCAL and AMAZON_EBS repositories and only
        // when non-empty; other types always send null.
        String encryptionPassword = ((dto.getType() == BackupRepositoryDto.TYPE.LOCAL || dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS) && !StringUtils.isEmpty(dto.getEncryptionPassword())) ? dto.getEncryptionPassword() : null;
        String path = dto.getPath();

        // For AMAZON_EBS the DTO path is ignored, and one of two fixed paths is chosen by whether
        // an encryption password was supplied.
        if (isAmazonEBS) {
            if (!StringUtils.isEmpty(encryptionPassword)) {
                path = "/dev/mapper/repo-repoVol";
            } else {
                path = "/repo";
            }
        } else if (isAmazonS3) {
            // The bucket id is asserted before the bucket and its region's discovery item are
            // loaded. Access and secret keys are trimmed before they become the username and
            // password.
            ValidationUtils.assertNotNull(dto.getBucketId(), "common.error.empty.value", "bucketId");
            Bucket bucket = gr.get(Bucket.class, dto.getBucketId());
            Region region = bucket.getRegion();
            AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());

            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            // The path is the region's endpoint address with the bucket name appended.
            path = AwsUtils.createEndpointAddress(region.getUuid(), di.getType(), true) + bucket.getName();
        } else if (isWasabi) {
            ValidationUtils.assertNotNull(dto.getWasabiBucketId(), "common.error.empty.value", "wasabiBucketId");
            WasabiBucket wasabiBucket = gr.get(WasabiBucket.class, dto.getWasabiBucketId());
            WasabiRegion wasabiRegion = wasabiBucket.getRegion();
            WasabiDiscoveryItem di = gr.reattach(wasabiRegion.getDiscoveryItem());

            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = WasabiUtils.createEndpointAddress(wasabiRegion.getUuid(), di.getType(), true) + wasabiBucket.getName();
        } else if (isAzureBlob) {
            // Azure uses the discovery item's client id and secret as credentials, and the
            // container id is also recorded on the request.
            ValidationUtils.assertNotNull(dto.getAzureAccountId(), "common.error.empty.value", "azureAccountId");
            AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, dto.getAzureAccountId());
            username = di.getClientId().trim();
            password = di.getClientSecret().trim();
            AzureBlobContainer azureBlobContainer = gr.get(AzureBlobContainer.class, dto.getAzureBlobContainerId());
            path = AzureBlobUtils.createEndpointAddress(azureBlobContainer.getUrl());
            request.setAzureBlobContainerId(azureBlobContainer.getId());
        } else if (isBackblaze) {
            ValidationUtils.assertNotNull(dto.getBackblazeAccountId(), "common.error.empty.value", "backblazeAccountId");
            // The Backblaze endpoint is built from the discovery item's region and the bucket
            // name, and both account and bucket ids are recorded on the request.
            BackblazeBucket backblazeBucket = gr.get(BackblazeBucket.class, dto.getBackblazeBucketId());
            BackblazeDiscoveryItem di = gr.reattach(backblazeBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = BackblazeUtils.createEndpointAddress(di.getRegion(), backblazeBucket.getName(), true);

            request.setBackblazeAccountId(di.getId());
            request.setBackblazeBucketId(backblazeBucket.getId());
        } else if (isS3Compatible) {
            ValidationUtils.assertNotNull(dto.getS3CompatibleAccountId(), "common.error.empty.value", "s3CompatibleAccountId");

            // S3-compatible and QuObject paths are built from the bucket's region UUID, the
            // discovery item's endpoint and the bucket name.
            S3CompatibleBucket s3CompatibleBucket = gr.get(S3CompatibleBucket.class, dto.getS3CompatibleBucketId());
            S3CompatibleDiscoveryItem di = gr.reattach(s3CompatibleBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = S3CompatibleUtils.createEndpointAddress(s3CompatibleBucket.getRegion().getUuid(), di.getEndpoint(), s3CompatibleBucket.getName());

            request.setS3CompatibleAccountId(di.getId());
            request.setS3CompatibleBucketId(s3CompatibleBucket.getId());
        } else if (isQuObject) {
            ValidationUtils.assertNotNull(dto.getQuObjectAccountId(), "common.error.empty.value", "quObjectAccountId");

            QuObjectBucket quObjectBucket = gr.get(QuObjectBucket.class, dto.getQuObjectBucketId());
            QuObjectDiscoveryItem di = gr.reattach(quObjectBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = QuObjectUtils.createEndpointAddress(quObjectBucket.getRegion().getUuid(), di.getEndpoint(), quObjectBucket.getName());

            request.setQuObjectAccountId(di.getId());
            request.setQuObjectBucketId(quObjectBucket.getId());
        } else if (isHpe) {
            // HPE needs a catalyst store name, plus a server name for IP connections or a cofc
            // identifier otherwise; the path joins that value and the store name with a slash.
            ValidationUtils.assertNotNull(dto.getDeviceType(), "common.error.empty.value", "deviceType");
            ValidationUtils.assertNotNull(dto.getCatalystStoreName(), "common.error.empty.value", "catalystStoreName");

            // Example: an IP connection with server name srv and store st gives the path srv/st.
            // Deduplication appliances that are not HPE keep the DTO path.
            if (isIPAddress) {
                ValidationUtils.assertNotNull(dto.getServerName(), "common.error.empty.value", "serverName");
                path = dto.getServerName() + "/" + dto.getCatalystStoreName();
            } else {
                ValidationUtils.assertNotNull(dto.getCofcIdentifier(), "common.error.empty.value", "cofcIdentifier");
                path = dto.getCofcIdentifier() + "/" + dto.getCatalystStoreName();
            }
        }

        // Modification prevention is always off for opened repositories, and the FI_JOB_FEDERATED
        // repository type is sent as NORMAL. Each maintenance schedule is converted from the DTO,
        // and the location id is null when the DTO has no location.
        request.setTransporterId(dto.getTransporterId())
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setPreventModification(false)
                .setType(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()))
                .setRepositoryType(dto.getRepositoryType() == BackupRepositoryDto.REPOSITORY_TYPE.FI_JOB_FEDERATED ?
                        BackupRepository.REPOSITORY_TYPE.NORMAL :
                        DtoHelperService.convertTo(BackupRepository.REPOSITORY_TYPE.class, dto.getRepositoryType()))
                .setS3StorageClass(DtoHelperService.convertTo(BackupRepository.S3_STORAGE_CLASS.class, dto.getS3StorageClass()))
                .setPath(path)
                .setDeviceType(DtoHelperService.convertTo(BackupRepository.DEVICE_TYPE.class, dto.getDeviceType()))
                .setConnectionType(DtoHelperService.convertTo(BackupRepository.CONNECTION_TYPE.class, dto.getConnectionType()))
                .setCatalystStoreName(dto.getCatalystStoreName())
                .setServerName(dto.getServerName())
                .setCofcIdentifier(dto.getCofcIdentifier())
                .setUsername(username)
                .setPassword(password)
                .setAdvancedMountOptions(advancedMountOptions)
                .setVolumeType(dto.getVolumeType())
                .setStorageSize(dto.getStorageSize())
                .setChunkSize(dto.getChunkSize())
                .setAutoSize(dto.getAutoSize())
                .setEncryptionPassword(encryptionPassword)
                .setAwsAccountId(dto.getAwsAccountId())
                .setRegionId(dto.getRegionId())
                .setBucketId(dto.getBucketId())
                .setWasabiAccountId(dto.getWasabiAccountId())
                .setWasabiRegionId(dto.getWasabiRegionId())
                .setWasabiBucketId(dto.getWasabiBucketId())
                .setEnforceExplicitFileSystemSync(dto.isEnforceExplicitFileSystemSync())
                .setRunUnderElevatedPrivileges(dto.isRunUnderElevatedPrivileges())
                .setBackupImmutabilitySupport(dto.isBackupImmutabilitySupport())
                .setMaintenanceInfo(new MaintenanceInfo()
                        .setSelfHeal(dto.isSelfHeal())
                        .setUseSelfHealSchedule(dto.isUseSelfHealSchedule())
                        .setSelfHealSchedule(DtoHelperService.create(dto.getSelfHealSchedule()))
                        .setSelfHealOverrideJobs(dto.isSelfHealOverrideJobs())
                        .setUseVerificationSchedule(dto.isUseVerificationSchedule())
                        .setVerificationSchedule(DtoHelperService.create(dto.getVerificationSchedule()))
                        .setVerificationOverrideJobs(dto.isVerificationOverrideJobs())
                        .setUseConsolidationSchedule(dto.isUseConsolidationSchedule())
                        .setConsolidationSchedule(DtoHelperService.create(dto.getConsolidationSchedule()))
                        .setConsolidationOverrideJobs(dto.isConsolidationOverrideJobs())
                        .setUseDetachSchedule(dto.isUseDetachSchedule())
                        .setDetachSchedule(DtoHelperService.create(dto.getDetachSchedule()))
                        .setAttachSchedule(DtoHelperService.create(dto.getAttachSchedule()))
                        .setDeleteAndRecreateOnAttach(dto.isDeleteAndRecreateOnAttach()))
                .setFederatedRepositoryMembers(dto.getFederatedRepositoryMembers())
                .setEnableLocation(dto.isEnableLocation())
                .setIsLocationChanged(dto.isLocationChanged())
                .setLocationId(dto.getLocationDto() != null ? dto.getLocationDto().getId() : null)
        ;
    }

}
