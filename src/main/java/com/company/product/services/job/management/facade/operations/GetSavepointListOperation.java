/*
 * Builds the savepoint list for a parent identified by a vid. Database vids go to a
 * SavepointFacadeIntegration picked by the hypervisor type in the vid's type info; backup objects
 * and VMs are handled here. The local path adds a parent-id criterion to the caller's DataFilter,
 * may move the filter's start to the page holding the latest or selected savepoint, fetches that
 * page, then fills each entry with lock, dependency, corruption, immutability, encryption, scan
 * and metadata state. Corruption counts come from a separate fetch of all of the parent's
 * savepoints, while dependency flags come only from neighbours within the fetched page.
 */
package com.company.product.services.job.management.facade.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are only injected services, so it keeps no per-request state
 * between calls.
 */
@Component
public class GetSavepointListOperation {
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private LockService lockService;
    @Autowired
    private SelfBackupService selfBackupService;
    @Autowired
    private SavepointDao savepointDao;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private ScanServerService scanServerService;

    /**
     * Validation runs outside the try block, so its failures are not wrapped; every Throwable
     * raised after it, including FeatureNotSupportedException, is rethrown as
     * JobManagementException. A null result from the local path is returned as is.
     */
    public GetSavepointListResponse run(GetSavepointListRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertValidVid(request.getVid(), "common.error.valid.vid", "request.vid");

        try {
            String vid = request.getVid();
            GetSavepointListResponse response;

            if (InventoryTypeService.isDatabase(vid)) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                // The integration is chosen by the hypervisor type taken from the vid's type info.
                SavepointFacadeIntegration integration = integrationLocatorService
                        .getIntegrations(SavepointFacadeIntegration.class).get(typeInfo.getHvType());
                response = integration.listSavepoints(request);
            } else {
                response = this.collectSavepointsForNonDatabase(request);
            }

            return response;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Mutates the request's DataFilter: it appends a parent criterion and may change its start, so
     * reusing one request for several calls stacks duplicate criteria. Returns null when the
     * backup object does not exist, and throws FeatureNotSupportedException for any vid that is
     * neither a backup object nor a VM.
     */
    private GetSavepointListResponse collectSavepointsForNonDatabase(GetSavepointListRequest request) throws NoSuchFieldException {
        String vid = request.getVid();
        DataFilter dataFilter = request.getFilter();
        Integer lastSpPageIndex = null;
        Integer selectedSpPageIndex = null;
        // The first part of the pair is the resource type; the second is the numeric id used to
        // filter VM savepoints.
        Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
        boolean isSelfBackup = false;
        // These flags start false, so the VM branch never checks dependent or immutable
        // savepoints.
        boolean shouldCheckDependentSp = false;
        boolean belongIncrementalWithFullRepo = false;
        boolean shouldCheckImmutableSavepoint = false;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        DateTime repositoryTime = null;
        DateTime expirationReference = null;
        // These stay null for VMs; a null storage type is passed into every DTO, and null hvType
        // and sourceType go to the ransomware support check.
        ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType = null;
        CommonConstants.HvType hvType = null;
        BackupObject.SOURCE_TYPE sourceType = null;

        Savepoint lastSavePoint;
        List<Savepoint> savepoints;
        List<Savepoint> parentSavepoints;
        int totalCount;
        boolean isAccessible;
        boolean hasRootDisk;

        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(vidInfo.getOne())) {
            boolean boExists = InventoryUtils.exists(this.gr, vid);

            if (!boExists) {
                return null;
            }

            BackupObject bo = InventoryUtils.getExisting(this.gr, vid);
            BackupRepository repository = bo.getRepository();

            // Without a repository, dependent savepoints are still checked, and repositoryTime
            // stays null.
            if (repository != null) {
                shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
                // Repository time is fetched only when object lock is supported; otherwise the
                // expiration reference is resolved from a null repository time and the current
                // time.
                repositoryTime = shouldCheckImmutableSavepoint
                        ? this.backupRepositoryService.getRepositoryTime(repository)
                        : null;
                repositoryDataStorageType = DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, repository.getDataStorageType());
            } else {
                shouldCheckDependentSp = true;
            }
            // Copies the dependent-check flag, so it is also true when the backup object has no
            // repository.
            belongIncrementalWithFullRepo = shouldCheckDependentSp;
            expirationReference = BackupRepositoryService.resolveExpirationReference(repositoryTime, now);

            // Only savepoints whose check state is NEUTRAL or VERIFIED and whose removal state is
            // NEUTRAL count as latest available.
            lastSavePoint = this.savepointDao.getLatestAvailableSavepoint(bo.getId(),
                    CollectionUtils.<Savepoint.CHECK_STATE>arl(Savepoint.CHECK_STATE.NEUTRAL, Savepoint.CHECK_STATE.VERIFIED),
                    Savepoint.REMOVAL_STATE.NEUTRAL);

            DataFilterCriterion criterion = DataFilterCriterion.create(SavepointFilter.BO_ID.toString(), DataFilterCriterion.TYPE.EQ)
                    .setValue(String.valueOf(bo.getId()));

            // Creates the criteria list when absent so the add below cannot hit a null list.
            if (dataFilter.getCriteria() == null) {
                dataFilter.setCriteria(new ArrayList<>());
            }

            dataFilter.getCriteria().add(criterion);

            // The page index must be computed after the parent criterion is added and before the
            // page is fetched, because calculatePageIndex moves the filter's start. Jumping to the
            // latest takes priority; if there is no latest savepoint, the selected id is used
            // instead.
            if ((request.isGotoLastSavepoint()) && (lastSavePoint != null)) {
                lastSpPageIndex = this.calculatePageIndex(lastSavePoint.getId(), dataFilter);
            } else if (request.getSelectedPointId() != null) {
                selectedSpPageIndex = this.calculatePageIndex(request.getSelectedPointId(), dataFilter);
            }

            ListResult spList = this.gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));
            savepoints = spList.getList();
            // Loads every savepoint of the backup object, ignoring the caller's criteria and
            // paging; it is used only for the corruption statistics.
            parentSavepoints = this.gr.getMultipleByAttribute(Savepoint.class, null, SavepointFilter.BO_ID.getField(), bo.getId());
            // The total counts all matches of the filter, not just the returned page.
            totalCount = spList.getTotalCount();
            isAccessible = bo.isAccessible();
            sourceType = bo.getSourceType();
            isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(sourceType);
            hasRootDisk = bo.supportsRootDisk();
            hvType = bo.getHvType();
        } else if (InventoryTypeService.isVm(vid)) {
            VirtualMachine vm = InventoryUtils.getExisting(this.gr, vid);
            // The column that links savepoints to this VM is resolved per vid and used both for
            // the criterion and for loading all of the VM's savepoints.
            String columnName = this.savepointDao.resolveSavepointColumnName(vid, vidInfo.getOne());

            // Unlike the backup object branch, the latest VM savepoint is filtered only by check
            // state, not by removal state.
            lastSavePoint = this.savepointDao.getLatestAvailableSavepointOfVmByStates(vidInfo.getTwo(),
                    columnName,
                    CollectionUtils.<Savepoint.CHECK_STATE>arl(Savepoint.CHECK_STATE.NEUTRAL, Savepoint.CHECK_STATE.VERIFIED));

            DataFilterCriterion criterion = DataFilterCriterion.create(columnName, DataFilterCriterion.TYPE.EQ)
                    .setValue(String.valueOf(vidInfo.getTwo()));

            if (dataFilter.getCriteria() == null) {
                dataFilter.setCriteria(new ArrayList<>());
            }

            dataFilter.getCriteria().add(criterion);

            if ((request.isGotoLastSavepoint()) && (lastSavePoint != null)) {
                lastSpPageIndex = this.calculatePageIndex(lastSavePoint.getId(), dataFilter);
            } else if (request.getSelectedPointId() != null) {
                selectedSpPageIndex = this.calculatePageIndex(request.getSelectedPointId(), dataFilter);
            }

            ListResult spList = this.gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));
            savepoints = spList.getList();
            parentSavepoints = this.gr.getMultipleByAttribute(Savepoint.class, null, columnName, vidInfo.getTwo());
            totalCount = spList.getTotalCount();
            isAccessible = vm.isAccessible();
            hasRootDisk = vm.supportsRootDisk();
        } else {
            throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
        }

        // Presized to the page, since exactly one DTO is added per fetched savepoint.
        List<SavepointDto> dtos = new ArrayList<>(savepoints.size());
        // Built with the same conversion inputs as the page entries, but without the enrichment
        // done in the loop.
        SavepointDto lastSavePointDto = lastSavePoint == null
                ? null
                : this.jobDtoConversionService.create(lastSavePoint, isAccessible, now, expirationReference, repositoryDataStorageType);
        int size = savepoints.size();

        // The corruption counts and last healthy or corrupted savepoint come from every savepoint of
        // the parent, not only from the fetched page.
        CollectFullSavepointsCorruptionStateResponse stateInfo = this.savepointService.collectFullSavepointsCorruptionState(parentSavepoints);

        Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
        Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
        int totalUncorruptedSpCount = stateInfo.getHealthy();
        int totalCorruptedSpCount = stateInfo.getCorrupted();

        // Fetched once per call, so every entry is compared against the same snapshot of the
        // scanning queue.
        List<Long> scanningSavepointIds = this.scanServerService.getSavepointIdsInScanningQueue();

        Savepoint previousSavepoint = null;

        // walk the list backwards so that previousSavepoint is the entry after the current one
        for (int i = size - 1; i >= 0; i--) {
            Savepoint sp = savepoints.get(i);
            SavepointDto savepointDto = this.jobDtoConversionService.create(sp, isAccessible, now, expirationReference, repositoryDataStorageType);
            LockedStatus lockedStatus = this.lockService.getLockedStatus(sp);

            // previousSavepoint is the entry that follows sp in the page. Example: page [FULL A,
            // INCREMENTAL B]; when A is processed, previous is B, an incremental not pending
            // removal, so A has a dependent. The last entry of a page never has one, even if the
            // next page starts with an incremental.
            boolean hasDependentSp = shouldCheckDependentSp && (previousSavepoint != null)
                    && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)
                    && !previousSavepoint.isPendingRemoval();

            boolean isLastCorruptedRemaining = false;
            boolean isLastUncorruptedRemaining = false;
            boolean isImmutableSavepoint = false;
            boolean hasImmutableExpired = false;
            DateTime immutableExpired = null;

            // Only FULL savepoints can be flagged. Example: with 1 healthy savepoint, a FULL entry
            // whose id equals the last healthy one is the last uncorrupted remaining; with 0
            // healthy and 1 corrupted, the match is against the last corrupted one; with 2 or more
            // healthy, neither flag is set.
            if (sp.getType() == Savepoint.TYPE.FULL) {
                if (totalUncorruptedSpCount == 1) {
                    if ((lastUncorruptedSp != null) && sp.getId().equals(lastUncorruptedSp.getId())) {
                        isLastUncorruptedRemaining = true;
                    }
                } else if ((totalUncorruptedSpCount == 0) && (totalCorruptedSpCount == 1)) {
                    if ((lastCorruptedSp != null) && sp.getId().equals(lastCorruptedSp.getId())) {
                        isLastCorruptedRemaining = true;
                    }
                }
            }

            // The encrypted flag is set only for self-backup sources and is otherwise left at the
            // DTO's default.
            if (isSelfBackup) {
                boolean encrypted = this.selfBackupService.isEncrypted(sp);
                savepointDto.setEncrypted(encrypted);
            }

            // When the parent does not support a root disk, the DTO's root-disk field is left at
            // its default rather than set false.
            if (hasRootDisk) {
                savepointDto.setHasRootDisk(sp.hasRootDisk());
            }

            // An entry counts as immutable whenever it has an expiry date; whether that expiry has
            // passed is a separate check against the repository time.
            if (shouldCheckImmutableSavepoint) {
                immutableExpired = this.savepointService.getImmutableExpiredDate(sp, repositoryTime);
                isImmutableSavepoint = (immutableExpired != null);
                hasImmutableExpired = this.savepointService.isImmutableExpired(sp, repositoryTime);
            }

            // Encryption state is looked up for every entry, whatever the source type.
            CheckEncryptionStateResponse encryptionStateResponse = this.backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
            boolean isScanning = scanningSavepointIds.contains(sp.getId());

            // Support depends only on hvType and sourceType, so the result is the same for every
            // entry in one call; when it is false, no scan status is determined or converted.
            boolean isRansomwareScanSupported = RansomwareUtils.isRansomwareScanSupported(hvType, sourceType);
            SavepointRansomwareScan.SCAN_STATUS scanStatus = isRansomwareScanSupported
                    ? this.savepointService.determineSavepointRansomwareScanStatus(sp)
                    : null;

            // The entry matching the parent's latest available savepoint is marked as latest,
            // whichever page was requested.
            savepointDto
                    .setLatest((lastSavePoint != null) && sp.getId().equals(lastSavePoint.getId()))
                    .setLastCorruptedRemaining(isLastCorruptedRemaining)
                    .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                    .setHasDependentSp(hasDependentSp)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(this.dtoHelperService.getLockReasons(lockedStatus))
                    .setBelongIncrementalWithFullRepo(belongIncrementalWithFullRepo)
                    .setRepositoryDataStorageType(repositoryDataStorageType)
                    .setImmutableExpired(immutableExpired)
                    .setImmutableSavepoint(isImmutableSavepoint)
                    .setHasImmutableExpired(hasImmutableExpired)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword())
                    .setRansomwareScanStatus(scanStatus != null
                            ? DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, scanStatus)
                            : null)
                    .setScanning(isScanning)
                    .setOs(sp.getOs());

            // Only the CPU architecture is taken from the metadata, and it stays unset when no
            // metadata is available.
            SavepointMetadata savepointMetadata = this.getSavepointMetadata(sp);
            if (savepointMetadata != null) {
                savepointDto.setCpuArchitecture(savepointMetadata.getCpuArchitecture());
            }

            dtos.add(savepointDto);
            // Setting this after processing makes sp the following entry of the next, earlier,
            // index.
            previousSavepoint = sp;
        }

        // Appending in reverse walk order leaves the DTOs backwards; reversing restores the page
        // order, e.g. fetched [A, B, C] is appended as C, B, A and returned as A, B, C.
        if (!dtos.isEmpty()) {
            Collections.reverse(dtos);
        }

        return new GetSavepointListResponse(dtos, totalCount, lastSavePointDto, lastSpPageIndex, selectedSpPageIndex);
    }

    /**
     * Asks the DAO which page holds the savepoint under the current criteria and moves the
     * filter's start to the first row of that page, e.g. count 20 and page index 3 give start 60.
     * A null index leaves the start unchanged and is returned as null.
     */
    private Integer calculatePageIndex(Long spId, DataFilter dataFilter) throws NoSuchFieldException {
        final Integer pageIndex = this.savepointDao.getSavePointPageIndex(spId, FilterUtils.convertCriteria(SavepointFilter.class, dataFilter));

        if (pageIndex != null) {
            dataFilter.setStart(dataFilter.getCount() * pageIndex);
        }

        return pageIndex;
    }

    /**
     * Catching Throwable suppresses Errors as well as exceptions; a null from the service is
     * passed through the same way.
     */
    private SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        try {
            return savepointService.getSavepointMetadata(savepoint);
        } catch (Throwable e) {
            // metadata is optional; any failure is treated as absent
            return null;
        }
    }
}
