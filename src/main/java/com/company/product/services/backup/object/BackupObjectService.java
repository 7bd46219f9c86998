package com.company.product.services.backup.object;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.GetBackupSizeResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.dto.BackupSizeInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateBackupObjectOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateTapeBackupObjectOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateTapeSavepointOperation;
import com.company.product.services.backup.object.operation.GetBackupObjectEncryptionStateOperation;
import com.company.product.services.backup.object.operation.GetBackupObjectListSupportOperation;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class BackupObjectService {
    /**
     * Number of backup objects that removeBy loads, removes and flushes in one round; with 250
     * objects the rounds cover 100, 100 and 50 ids.
     */
    private static final int REMOVE_BATCH_SIZE = 100;

    /**
     * Alerter chosen by the AlerterBackup qualifier; the warnings, info messages and errors logged
     * by the methods of this class are written through it.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Generic resolver used for most entity lookups by attribute, counts, saves, flushes and the
     * reattach calls made before lazy collections of passed-in entities are read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private JobService jobService;

    /**
     * Used for aggregate queries (backup object ids, savepoint counts per check state, consumed
     * sizes) and for the bulk savepoint reparenting and tape visibility sync that are not done
     * entity by entity.
     */
    @Autowired
    private BackupObjectDao backupObjectDao;
    @Autowired
    private SavepointDao savepointDao;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;
    @Autowired
    private GetBackupObjectEncryptionStateOperation getBackupObjectEncryptionStateOperation;
    @Autowired
    private GetBackupObjectListSupportOperation getBackupObjectListSupportOperation;
    @Autowired
    private CreateOrUpdateBackupObjectOperation createOrUpdateBackupObjectOperation;
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;
    @Autowired
    private CreateOrUpdateTapeBackupObjectOperation createOrUpdateTapeBackupObjectOperation;
    @Autowired
    private CreateOrUpdateTapeSavepointOperation createOrUpdateTapeSavepointOperation;
    @Autowired
    private ScanServerService scanServerService;

    /**
     * Passes all three arguments unchanged to CreateOrUpdateBackupObjectOperation and returns its
     * response; disableConsumed is interpreted only by that operation.
     */
    public CreateOrUpdateBackupObjectResponse createOrUpdate(BackupRepository backupRepository, AbstractPluginBackupObject pluginBackupObject, boolean disableConsumed) throws BackupObjectServiceException {
        return createOrUpdateBackupObjectOperation.createOrUpdate(backupRepository, pluginBackupObject, disableConsumed);
    }

    /**
     * Calls the operation's addOrUpdateSavepoint, so this method name covers the update case too;
     * no tape visibility sync runs here, unlike the tape variant below.
     */
    public Savepoint addSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint, BackupRepository backupRepository) throws BackupObjectServiceException {
        return createOrUpdateSavepointOperation.addOrUpdateSavepoint(backupObject, pluginSavepoint, backupRepository);
    }

    /**
     * After the tape operation has created or updated the object, its backup object and its
     * isEmptyAfterMarkAsFree flag are handed to synchronizeTapeVisibilityWithOuterTransaction, so
     * a caller's open transaction is synchronized through backupObjectDao.
     */
    public CreateOrUpdateBackupObjectResponse createOrUpdateTapeBackup(TapeCartridge cartridge, AbstractPluginBackupObject pluginBackupObject) throws BackupObjectServiceException {
        CreateOrUpdateBackupObjectResponse response = createOrUpdateTapeBackupObjectOperation.createOrUpdate(cartridge, pluginBackupObject);
        BackupObject updated = response.getBackupObject();
        // response.getBackupObject() is dereferenced without a null check, so the tape operation
        // has to return a response that carries a backup object.
        synchronizeTapeVisibilityWithOuterTransaction(updated, updated.isEmptyAfterMarkAsFree());
        return response;
    }

    public Savepoint addOrUpdateTapeSavepoint(TapeCartridge cartridge, BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint) throws BackupObjectServiceException {
        Savepoint savepoint = createOrUpdateTapeSavepointOperation.addOrUpdateTapeSavepoint(cartridge, backupObject, pluginSavepoint);
        // The tape savepoint path always passes false for emptyAfterMarkAsFree; only
        // createOrUpdateTapeBackup forwards the object's own flag.
        synchronizeTapeVisibilityWithOuterTransaction(backupObject, false);
        return savepoint;
    }

    /**
     * Does nothing unless Spring reports an actual transaction active on this thread; when one is,
     * the object is run through gr.reattach and the DAO sync runs only if that returns a non-null
     * object.
     */
    private void synchronizeTapeVisibilityWithOuterTransaction(BackupObject backupObject, boolean emptyAfterMarkAsFree) {
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            BackupObject managed = gr.reattach(backupObject);
            if (managed != null) {
                backupObjectDao.synchronizeTapeVisibilityInCurrentSession(managed, emptyAfterMarkAsFree);
            }
        }
    }

    /**
     * Ids are gathered first through the iteration callback, so no delete runs while that
     * iteration is open; then, inside gr.runWithoutH2UndoLog, each batch is loaded by id, removed,
     * flushed and recorded as a RemovedBackupObject. A repository with no backup objects gives an
     * empty list, and any failure rolls back the whole transaction because rollbackFor covers
     * Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public List<Identifiable> removeBy(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> boIdList = new ArrayList<>();
            gr.iterateMultipleByAttribute(BackupObject.class, item -> boIdList.add(item.getId()), null, "repository", br);

            List<Identifiable> deletedList = new ArrayList<>(boIdList.size());
            gr.runWithoutH2UndoLog(() -> {
                // from advances by REMOVE_BATCH_SIZE and to is clamped to the list size; for 230
                // ids the rounds are [0,100), [100,200) and [200,230).
                for (int from = 0; from < boIdList.size(); from += REMOVE_BATCH_SIZE) {
                    int to = Math.min(from + REMOVE_BATCH_SIZE, boIdList.size());
                    List<BackupObject> batch = gr.get(BackupObject.class, boIdList.subList(from, to));
                    for (BackupObject bo : batch) gr.remove(bo);
                    // The flush happens after every batch rather than once at the end, so each
                    // round's deletes are written before the next batch is loaded.
                    gr.flush();
                    // Records are built only after the flush succeeds, from the id and name still
                    // held by the in-memory entity, so a failing batch adds nothing to the
                    // returned list.
                    for (BackupObject bo : batch) {
                        deletedList.add(new RemovedBackupObject(bo.getId(), bo.getName()));
                    }
                }
            });
            return deletedList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Runs in its own new transaction, so the removal is committed or rolled back independently of
     * any transaction the caller holds.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void remove(BackupObject bo) throws BackupObjectServiceException {
        try {
            gr.removeAndFlush(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Looks up one object by uuid and repository; the private getBoByUuid at the end does the same
     * lookup but without wrapping failures in BackupObjectServiceException.
     */
    public BackupObject getBoByUuidAndRepository(String boUuid, BackupRepository br) throws BackupObjectServiceException {
        try {
            return gr.getSingleByAttribute(BackupObject.class, null, "uuid", boUuid, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Same lookup as getBoByUuidAndRepository, but the uuid attribute is given the whole list, so
     * one query returns the matches for all uuids in that repository.
     */
    public List<BackupObject> getBoByUuidsAndRepository(List<String> boUuids, BackupRepository br) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(BackupObject.class, null, "uuid", boUuids, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Shorthand for the three-argument getByRepository with no name filter and self backups
     * included, sorted by name case-insensitively.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br) throws BackupObjectServiceException {
        return getByRepository(br, null, false);
    }

    /**
     * Objects of one repository and one hypervisor type, ordered by name ignoring case.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepositoryAndHvType(BackupRepository br, CommonConstants.HvType hvType) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br, "hvType", hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Criteria are repository EQ br, hvType IN hvTypes and, when isSkipSelfBackup is set,
     * sourceType IN every type except SELF_BACKUP; the accessibility check is then applied in
     * memory on the loaded list. An empty query result returns a new mutable list.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getAccessibleBackupObjectsByRepositoryAndHvTypes(BackupRepository br, List<CommonConstants.HvType> hvTypes, boolean isSkipSelfBackup) throws BackupObjectServiceException {
        try {
            List<FilterCriterion> criteria = new ArrayList<>();
            criteria.add(FilterCriterion.create("repository", FilterCriterion.TYPE.EQ, br));
            FilterCriterion hvTypesFilter = FilterCriterion.create("hvType", FilterCriterion.TYPE.IN, hvTypes);
            if (isSkipSelfBackup) {
                criteria.add(FilterCriterion.create("sourceType", FilterCriterion.TYPE.IN, BackupObject.SOURCE_TYPE.ALL_EXCEPT_SELF_BACKUP));
            }
            criteria.add(hvTypesFilter);
            ListResult<BackupObject> list = gr.getList(BackupObject.class, Filter.create(criteria));
            if (list.getList().isEmpty()) {
                return new ArrayList<>();
            }
            return list.getList().stream().filter(BackupObject::isAccessible).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns hypervisor type to source type to count for objects whose IS_CHILD field is false.
     * For a federated repository member that is not an FI job repository, the count runs over the
     * parent federated repository's objects that are linked to this member. Rows (H, S1, 5) and
     * (H, S2, 2) give {H: {S1: 5, S2: 2}}.
     */
    @Transactional(readOnly = true)
    public Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> getPerHypervisorCount(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<String> categoryFields = new ArrayList<>();
            categoryFields.add("hvType");
            categoryFields.add("sourceType");
            List<Object[]> result;
            // Members of a federated repository hold no backup objects of their own here, so the
            // parent repository is loaded by getFederatedRepositoryId and joined through the
            // federatedRepositoryMembers alias filtered on this member's id.
            if (br.isFederatedRepositoryMember() && !br.isFiJobRepository()) {
                BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                result = gr.getInstanceCountByCategories(BackupObject.class, Restriction.withAlias("federatedRepositoryMembers"), categoryFields, "repository", federatedRepository,
                                                         "federatedRepositoryMembers.id", br.getId(), BackupObjectFilter.IS_CHILD.getField(), false);
            } else {
                result = gr.getInstanceCountByCategories(BackupObject.class, null, categoryFields, "repository", br, BackupObjectFilter.IS_CHILD.getField(), false);
            }
            Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> resultingMap = new HashMap<>(result.size());
            // Each row is [hvType, sourceType, count]; the first row for a hypervisor type creates
            // its inner map and later rows of the same type add entries to that existing map.
            for (Object[] item : result) {
                Map<BackupObject.SOURCE_TYPE, Long> sourceTypeMap = new HashMap<>();
                sourceTypeMap.put((BackupObject.SOURCE_TYPE) item[1], (Long) item[2]);
                if (resultingMap.get((CommonConstants.HvType) item[0]) == null) {
                    resultingMap.put((CommonConstants.HvType) item[0], sourceTypeMap);
                } else {
                    Map<BackupObject.SOURCE_TYPE, Long> currentSourceTypeMap = resultingMap.get((CommonConstants.HvType) item[0]);
                    currentSourceTypeMap.put((BackupObject.SOURCE_TYPE) item[1], (Long) item[2]);
                }
            }
            return resultingMap;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * A null or empty DAO result is normalized to an immutable empty list, so callers never
     * receive null.
     */
    @Transactional(readOnly = true)
    public List<Long> getIdsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> list = backupObjectDao.getBackupObjectIds(br);
            return (list != null && !list.isEmpty()) ? list: Collections.emptyList();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Loads the repository's objects sorted by name and turns them into vids with
     * InventoryTypeService.toVid, keeping that order.
     */
    @Transactional(readOnly = true)
    public List<String> getVidsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<BackupObject> list = gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br);
            return InventoryTypeService.toVid(list);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getCountByHvType(CommonConstants.HvType hvType) throws BackupObjectServiceException {
        try {
            return backupObjectDao.getCountByHvType(hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getCountByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(BackupObject.class, null, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Counts objects of federated repository fr that are linked to the member with id frmId,
     * through a join on the federatedRepositoryMembers alias.
     */
    @Transactional(readOnly = true)
    public long getCountByFederatedRepositoryMember(BackupRepository fr, Long frmId) throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(BackupObject.class, Restriction.withAlias("federatedRepositoryMembers"),
                    "repository", fr, "federatedRepositoryMembers.id", frmId);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean hasBackupOnSeveralMembers(BackupRepository fr) throws BackupObjectServiceException {
        try {
            return backupObjectDao.hasBackupObjectOnSeveralMembers(fr);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * A non-null filter switches to a partial-name search, which is given no explicit sort
     * restriction; a null filter returns the full list sorted by name case-insensitively.
     * isSkipSelfBackup adds the sourceType restriction to either branch.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br, @N String filter, boolean isSkipSelfBackup) throws BackupObjectServiceException {
        try {
            if (isSkipSelfBackup) {
                List<BackupObject.SOURCE_TYPE> sourceTypes = BackupObject.SOURCE_TYPE.ALL_EXCEPT_SELF_BACKUP;
                return filter != null
                              ? gr.searchByPartialName(BackupObject.class, filter, "repository", br, "sourceType", sourceTypes)
                              : gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br, "sourceType", sourceTypes);
            } else {
                return filter != null
                              ? gr.searchByPartialName(BackupObject.class, filter, "repository", br)
                              : gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Streams the repository's objects to the callback in case-insensitive name order instead of
     * building a list; this variant declares no transaction of its own.
     */
    public void getByRepository(BackupRepository backupRepository, IteratorCallback<BackupObject> callback) throws BackupObjectServiceException {
        try {
            gr.iterateMultipleByAttribute(BackupObject.class, callback, Restriction.NAME_ASC_CI, "repository", backupRepository);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Three cases decide the transporters: for a federated repository, the transporter of the
     * repository that actually stores the chosen savepoint; for any other repository, that
     * repository's transporter; with no repository (tape), the transporter assigned to the device
     * of each tape cartridge of the last savepoint. The result is a set, so several cartridges on
     * one transporter yield one entry.
     */
    @Transactional(readOnly = true)
    public Set<TransporterHost> getTransporters(BackupObject bo, String savepointVid) throws BackupObjectServiceException {
        try {
            BackupRepository br = gr.reattach(bo).getRepository();
            Set<TransporterHost> transporterHosts = new HashSet<>(0);
            if (br != null) {
                if (br.isFederatedRepository()) {
                    bo = gr.reattach(bo);
                    // The savepoint named by savepointVid is used when given and found; otherwise
                    // the object's last savepoint is used, which then has to exist for
                    // getActualRepositoryId to succeed.
                    Savepoint processingSavepoint = savepointVid != null ? gr.get(Savepoint.class, InventoryTypeService.getIdFromVid(savepointVid)) : null;
                    if (processingSavepoint == null) {
                        processingSavepoint = bo.getLastSavepoint();
                    }
                    BackupRepository actualRepository = gr.get(BackupRepository.class, processingSavepoint.getActualRepositoryId());
                    transporterHosts.add(actualRepository.getTransporterHost());
                } else {
                    transporterHosts.add(br.getTransporterHost());
                }
            } else {
                bo = gr.reattach(bo);
                // Tape case: cartridges whose device is null are skipped and add no transporter,
                // so the set can come back empty.
                bo.getLastSavepoint().getTapeBackups().forEach(tapeBackup -> {
                    TapeCartridge tapeCartridge = tapeBackup.getTapeCartridge();
                    if (tapeCartridge.getDevice() != null) {
                        transporterHosts.add(tapeCartridge.getDevice().getAssignedTransporter());
                    }
                });
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns the repository vid when the object has a repository; otherwise the vid of the last
     * cartridge that tapeCartridgeService finds for the object, or null when there is none.
     */
    @Transactional(readOnly = true)
    public String getStorageVid(BackupObject bo) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            if (bo.getRepository() != null) {
                return InventoryTypeService.toVid(backupObject.getRepository());
            } else {
                TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(backupObject);
                return cartridge == null ? null : InventoryTypeService.toVid(cartridge);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Applies one maintenance run to the savepoints of one backup object; spUuids and states are
     * parallel arrays, with states[i] reported for spUuids[i]. Example: the object holds a, b and
     * c, the run reports a VERIFIED and b CORRUPTED, so a and b take those states (encryption
     * checks aside) and c becomes NOT_FOUND, unless c was pending removal, in which case it is
     * returned in removedSavepoints. Runs in a new transaction.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public UpdateSavepointStateResponse updateSavepointState(
            BackupRepository br, String boUuid, String[] spUuids, RepositoryMaintenanceRequest.MaintenanceListener.STATE[] states) throws BackupObjectServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            boolean isFederatedRepositoryMember = br.isFederatedRepositoryMember();
            List<Savepoint> removedSavepoints = new ArrayList<>();

            // For a federated repository member the backup object lives under the parent federated
            // repository, so the parent is loaded by id and used for the uuid lookup.
            BackupRepository federatedRepository = isFederatedRepositoryMember ? gr.get(BackupRepository.class, br.getFederatedRepositoryId()) : null;
            BackupObject backupObject;
            if (isFederatedRepositoryMember) {
                backupObject = getBoByUuid(federatedRepository, boUuid);
            } else {
                backupObject = getBoByUuid(br, boUuid);
            }

            // No matching object: a warning is logged and a response with a null backup object and
            // an empty removed list is returned, without touching any savepoint.
            if (backupObject == null) {
                alerter.l7warn("services.bo.sp.state.update1", new Object[]{boUuid});
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }

            br = gr.reattach(br);
            // && binds tighter than ||, so this reads as two cases: a standalone repository must
            // own the object itself, while a member needs the object to belong to its parent
            // federated repository.
            if (!isFederatedRepositoryMember && !backupObject.getRepository().getId().equals(br.getId()) ||
                    isFederatedRepositoryMember && !backupObject.getRepository().getId().equals(federatedRepository.getId())) {
                alerter.l7warn("services.bo.sp.state.update4", new Object[]{boUuid, br.getName()});
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }

            // Keyed by savepoint uuid. For a member, savepoints whose actual repository is another
            // member are left out, so this run neither updates them nor marks them NOT_FOUND.
            Map<String, Savepoint> existingMap = new HashMap<>(backupObject.getSavepoints().size());
            for (Savepoint savepoint : backupObject.getSavepoints()) {
                if (isFederatedRepositoryMember && !savepoint.getActualRepositoryId().equals(br.getId())) {
                    continue;
                }

                existingMap.put(savepoint.getUuid(), savepoint);
            }

            // Each reported uuid found in the map is removed from it before any check, so even
            // savepoints skipped below are no longer candidates for the NOT_FOUND marking at the
            // end; unknown uuids only produce a warning.
            for (int i = 0; i < spUuids.length; i++) {
                String spUuid = spUuids[i];
                Savepoint sp = existingMap.get(spUuid);
                if (sp == null) {
                    alerter.l7warn("services.bo.sp.state.update2", new Object[]{spUuid});
                } else {
                    existingMap.remove(spUuid);
                    // A federated savepoint already in a federated-invalid check state keeps that
                    // state; the warning shows the state that would have been applied and the
                    // state kept.
                    if (sp.isFederatedRepositorySavepoint() && (sp.getCheckState().isFederatedRepositoryInvalidState())) {
                        alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.ignoring", new Object[]{sp.getUuid(), toCheckState(states[i]), sp.getCheckState()});
                        continue;
                    }
                    // An encrypted savepoint whose encryption metadata fails verification, or
                    // whose verification throws, is set to CORRUPTED whatever state was reported
                    // for it.
                    if (savepointEncryptionOptionsService.isEncrypted(sp) && isCorruptEncryptedSavepoint(sp)) {
                        sp.setCheckState(Savepoint.CHECK_STATE.CORRUPTED).setChecked(now);
                    } else {
                        sp.setCheckState(toCheckState(states[i])).setChecked(now);
                    }
                    gr.save(sp);
                    // Only a resulting CORRUPTED state is logged here; VERIFIED and NEUTRAL
                    // results are saved silently.
                    if (Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                        alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking", new Object[]{sp.getUuid(), sp.getCheckState()});
                    }
                }
            }

            // Reconciles savepoints whose removal state is REMOVED: one still in the map was not
            // reported by the run, so it is treated as removed, taken out of the map to escape the
            // NOT_FOUND pass and returned; any other REMOVED savepoint has its removal state reset
            // to NEUTRAL.
            for (Savepoint sp : backupObject.getSavepoints()) {
                if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                    if (existingMap.containsKey(sp.getUuid())) {
                        // savepoint is pending removal
                        alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing3", new Object[]{sp.getName(), sp.getId(), sp.getUuid()});
                        existingMap.remove(sp.getUuid());
                        removedSavepoints.add(sp);
                    } else {
                        alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing4", new Object[]{sp.getName(), sp.getId(), sp.getUuid()});
                        sp.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL);
                        gr.save(sp);
                    }
                }
            }

            // Whatever is still in the map was not reported by the run and is marked NOT_FOUND
            // with the current time; savepoints already NOT_FOUND are skipped, so repeated runs
            // neither re-log them nor move their checked time.
            for (Map.Entry<String, Savepoint> entry : existingMap.entrySet()) {
                Savepoint sp = entry.getValue();
                if (sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND) {
                    continue;
                }
                sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND).setChecked(now);
                gr.save(sp);
                alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking", new Object[]{sp.getUuid(), sp.getCheckState()});
            }

            return new UpdateSavepointStateResponse(backupObject, removedSavepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Sets the given removal state on every savepoint in memory and then saves the whole list in
     * one call, inside a new transaction.
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void setRemovalState(List<Savepoint> savepoints, Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        try {
            for (Savepoint savepoint : savepoints) {
                savepoint.setRemovalState(state);
            }
            gr.save(savepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Drops the listed savepoints from the object's collection, subtracts their consumed size from
     * the stats and recounts corrupted and not-found over the savepoints that remain. A null
     * consumed value counts as 0: stats consumed 1000, removing savepoints with 300 and null
     * leaves 700.
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void removeSavepoints(BackupObject backupObject, List<Long> removedSavepointIds) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);

            BackupObjectStats backupObjectStats = backupObject.getStats();
            int corruptedCount = 0;
            int notFoundCount = 0;
            long newConsumed = backupObjectStats.getConsumed() != null ? backupObjectStats.getConsumed() : 0;

            // An explicit iterator is used so that iterator.remove can drop entries from the
            // collection while it is being walked.
            for (Iterator<Savepoint> iterator = backupObject.getSavepoints().iterator(); iterator.hasNext(); ) {
                Savepoint sp = iterator.next();
                if (removedSavepointIds.contains(sp.getId())) {
                    newConsumed -= sp.getConsumed() != null ? sp.getConsumed() : 0;
                    iterator.remove();
                } else {
                    // The counters are rebuilt from scratch over the surviving savepoints rather
                    // than decremented, so stale counts are corrected as well.
                    if (sp.isCorrupted()) {
                        corruptedCount++;
                    } else if (sp.isNotFound()) {
                        notFoundCount++;
                    }
                }
            }

            backupObjectStats.setCorrupted(corruptedCount).setNotFound(notFoundCount).setConsumed(newConsumed);
            backupObject.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Queries the object's savepoints sorted by created descending and limited to one; returns
     * null when the object has none.
     */
    @Transactional(readOnly = true)
    public DateTime getLatestSavepointCreatedDate(BackupObject bo) throws BackupObjectServiceException {
        try {
            List<Savepoint> latestSavepoint = gr.getMultipleByAttribute(Savepoint.class, Restriction.desc("created").max(1), "backupObjectSavepointId", bo.getId());
            return latestSavepoint.isEmpty() ? null : latestSavepoint.get(0).getCreated();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }

    }

    /**
     * Savepoints of the object ordered by created ascending; willBreakSavepointChains relies on
     * this order, reading each FULL savepoint as followed by its incrementals.
     */
    public List<Savepoint> getSavepoints(BackupObject bo) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"), "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }

    }

    /**
     * The database criteria are the object id, an optional created range inclusive at both ends
     * and an optional id list, which is ignored when null or empty. The scan status is compared in
     * memory through equalScanStatus because it comes from the savepoint's last ransomware scan.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getSavepoints(Long boId, DateTime start, DateTime end, SavepointRansomwareScan.SCAN_STATUS scanStatus,
                                         List<Long> savepointIds) throws BackupObjectServiceException {
        try {
            List<FilterCriterion> criteria = new ArrayList<>();
            criteria.add(FilterCriterion.create("backupObjectSavepointId", FilterCriterion.TYPE.EQ, boId));
            if (start != null) {
                criteria.add(FilterCriterion.create("created", FilterCriterion.TYPE.GTE, start));
            }

            if (end != null) {
                criteria.add(FilterCriterion.create("created", FilterCriterion.TYPE.LTE, end));
            }

            if (savepointIds != null && !savepointIds.isEmpty()) {
                criteria.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, savepointIds));
            }

            ListResult list = gr.getList(Savepoint.class, Filter.create(criteria));
            List<Savepoint> savepoints = list.getList();
            if (scanStatus != null) {
                return savepoints.stream().filter(
                        savepoint -> equalScanStatus(scanStatus, savepoint.getLastSavepointRansomwareScanStatus())
                ).collect(Collectors.toList());
            } else {
                return savepoints;
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The query excludes the CORRUPTED, NOT_FOUND, DUPLICATED, ORPHANED and MIGRATE_PENDING check
     * states and the REMOVED removal state; the scanning queue ids are fetched once before the
     * query and reused for every savepoint.
     */
    @Transactional(readOnly = true)
    public Boolean isSelectedSavepointsValidToScan(Long boId, DateTime start, DateTime end, SavepointRansomwareScan.SCAN_STATUS scanStatus) throws BackupObjectServiceException {
        try {
            List<FilterCriterion> criteria = new ArrayList<>();
            List<Savepoint.CHECK_STATE> invalidStates = Arrays.asList(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND,
                    Savepoint.CHECK_STATE.DUPLICATED, Savepoint.CHECK_STATE.ORPHANED, Savepoint.CHECK_STATE.MIGRATE_PENDING);
            List<Savepoint.REMOVAL_STATE> removeState = Arrays.asList(Savepoint.REMOVAL_STATE.REMOVED);

            List<Long> scanningSavepointIds = scanServerService.getSavepointIdsInScanningQueue();

            criteria.add(FilterCriterion.create("backupObjectSavepointId", FilterCriterion.TYPE.EQ, boId));
            criteria.add(FilterCriterion.create("checkState", FilterCriterion.TYPE.NIN, invalidStates));
            criteria.add(FilterCriterion.create("removalState", FilterCriterion.TYPE.NEQ, removeState));
            if (start != null) {
                criteria.add(FilterCriterion.create("created", FilterCriterion.TYPE.GTE, start));
            }

            if (end != null) {
                criteria.add(FilterCriterion.create("created", FilterCriterion.TYPE.LTE, end));
            }

            ListResult list = gr.getList(Savepoint.class, Filter.create(criteria));
            List<Savepoint> savepoints = list.getList();
            // Only savepoints not yet in the scanning queue, with a matching scan status, on an
            // accessible object and actual repository count. The result is true if any is left.
            List<Savepoint> filteredSavepoints = savepoints.stream()
                    .filter(savepoint -> !scanningSavepointIds.contains(savepoint.getId()))
                    .filter(savepoint -> scanStatus == null || equalScanStatus(scanStatus, savepoint.getLastSavepointRansomwareScanStatus()))
                    .filter(savepoint -> {
                        boolean isAccessible;

                        // The backup object has to be accessible; when the savepoint also carries
                        // an actual repository id, that repository has to be accessible too,
                        // otherwise the savepoint is dropped.
                        BackupObject spBo = gr.get(BackupObject.class, boId);
                        isAccessible = spBo.isAccessible();
                        if (isAccessible && savepoint.getActualRepositoryId() != null) {
                            BackupRepository actualRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                            isAccessible = actualRepository.isAccessible();
                        }
                        return isAccessible;
                    })
                    .collect(Collectors.toList());

            return !filteredSavepoints.isEmpty();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * NOT_SCANNED also matches savepoints that have no scan status at all (null); every other
     * status needs an exact match. scanStatus must not be null, so callers check it before
     * calling.
     */
    private boolean equalScanStatus(SavepointRansomwareScan.SCAN_STATUS scanStatus, SavepointRansomwareScan.SCAN_STATUS lastSavepointRansomwareScanStatus) {
        if (SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED.equals(scanStatus)) {
            return lastSavepointRansomwareScanStatus == null ||
                    SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED.equals(lastSavepointRansomwareScanStatus);
        } else {
            return scanStatus.equals(lastSavepointRansomwareScanStatus);
        }
    }

    /**
     * Streams the object's savepoints to the callback in created ascending order without building
     * a list.
     */
    public void getSavepoints(BackupObject backupObject, IteratorCallback<Savepoint> callback) throws BackupObjectServiceException {
        try {
            gr.iterateMultipleByAttribute(Savepoint.class, callback, Restriction.asc("created"), "backupObjectSavepointId", backupObject.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Counts the object's savepoints by its id without loading them.
     */
    public Integer getSavepointCount(BackupObject bo) throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Collects only the ids, in created ascending order, through the iteration callback.
     */
    public List<Long> getSavepointIds(BackupObject bo) throws BackupObjectServiceException {
        try {
            List<Long> spIdList = new ArrayList<>();
            gr.iterateMultipleByAttribute(Savepoint.class, item -> spIdList.add(item.getId()), Restriction.asc("created"), "backupObjectSavepointId", bo.getId());
            return spIdList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Repository-wide savepoint ids, read through savepointDao by the repository id.
     */
    public List<Long> getSavepointIds(BackupRepository br) throws BackupObjectServiceException {
        try {
            return savepointDao.getSavepointIdsByRepository(br.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The protectedPolicy value list holds both USE_JOB_RETENTION and null, so savepoints with no
     * protected policy set are requested along with the explicitly job-retained ones.
     */
    public List<Savepoint> getSavepointsUseJobRetentionByBo(BackupObject bo) throws BackupObjectServiceException {
        try {
            final List<Savepoint.PROTECTED_POLICY> PROTECTED_POLICIES = CollectionUtils.arl(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION, null);
            return gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId(), "protectedPolicy",
                    PROTECTED_POLICIES);

        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns null without a lookup when the savepoint carries no backupObjectSavepointId.
     */
    public BackupObject getBackupObject(Savepoint sp) throws BackupObjectServiceException {
        try {
            BackupObject bo = null;
            if (sp.getBackupObjectSavepointId() != null) {
                bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            }
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns null for a null id, for an id that finds no object and for an object without a
     * repository; otherwise the repository uuid.
     */
    @Transactional(readOnly = true)
    public String getBackupRepositoryUuidForScanLog(Long backupObjectId) throws BackupObjectServiceException {
        try {
            if (backupObjectId == null) {
                return null;
            }
            BackupObject bo = gr.get(BackupObject.class, backupObjectId);
            if (bo == null) {
                return null;
            }
            return bo.getRepository() != null ? bo.getRepository().getUuid() : null;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * False when the object has no last savepoint; otherwise whether spList contains that last
     * savepoint according to CommonUtils.containsIdentifiable.
     */
    @Transactional(readOnly = true)
    public boolean containsLatest(BackupObject bo, List<Savepoint> spList) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            Savepoint latest = bo.getLastSavepoint();
            if (latest == null) {
                return false;
            } else {
                return CommonUtils.containsIdentifiable(spList, latest);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Combines four DAO queries: all object ids of the repository, the ids of objects in condition
     * NOT_FOUND, and the ids of their savepoints in NOT_FOUND and CORRUPTED check state; each id
     * list becomes a set in the result.
     */
    @Transactional(readOnly = true)
    public RepositoryCorruptedInfo getCorruptedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> boIdList = backupObjectDao.getBackupObjectIds(br);
            List<Long> notFoundBoIdList = backupObjectDao.getBackupObjectIds(br, Hierarchical.CONDITION.NOT_FOUND);
            List<Long> notFoundSpIdList = backupObjectDao.getSavepointIdsByState(boIdList, Savepoint.CHECK_STATE.NOT_FOUND);
            List<Long> corruptedSpIdList = backupObjectDao.getSavepointIdsByState(boIdList, Savepoint.CHECK_STATE.CORRUPTED);
            return new RepositoryCorruptedInfo(new HashSet<>(notFoundBoIdList), new HashSet<>(notFoundSpIdList),
                    new HashSet<>(corruptedSpIdList));

        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Delegates the count of corrupted savepoints in the repository with this id to
     * backupObjectDao.
     */
    @Transactional(readOnly = true)
    public long getCorruptedSavepointCountInRepository(Long repositoryId) throws BackupObjectServiceException {
        try {
            return backupObjectDao.getCorruptedSavepointCountInRepository(repositoryId);

        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Recomputes the corrupted and not-found counters of every object in the repository from
     * per-state DAO counts in a new transaction; consumed is left as stored, unlike in
     * updateFederatedBackupObjectState.
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateCorruptionState(BackupRepository br) throws BackupObjectServiceException {
        try {
            br = gr.reattach(br);
            List<BackupObject> boList = getByRepository(br);
            for (BackupObject bo : boList) {
                int corruptedCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);
                bo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount);
                gr.save(bo.getStats());
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gives every object in the collection the same condition, each one run through reattach
     * before being saved, inside a new transaction.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateState(Collection<BackupObject> backupObjects, Hierarchical.CONDITION condition) throws BackupObjectServiceException {
        try {
            for (BackupObject backupObject : backupObjects) {
                backupObject = gr.reattach(backupObject);
                backupObject.setCondition(condition);
                gr.save(backupObject);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The progress is saved and flushed through gr.writeInNew, and the info message is logged only
     * after that write returns without error.
     */
    public void setProgress(BackupObject bo, Integer progress) throws BackupObjectServiceException {
        try {
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setProgress(progress);
                gr.saveAndFlush(stateInfo);
            });
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.progress.change", new Object[]{progress});
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Sets the status, resets progress to 0 when the status is NONE and recounts corrupted and
     * not-found savepoints from the DAO, all within one gr.writeInNew block.
     */
    public void updateBackupObjectVerificationStatus(BackupObject bo, BackupObjectStateInfo.STATUS status) throws BackupObjectServiceException {
        try {
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                if (status.equals(BackupObjectStateInfo.STATUS.NONE))
                    stateInfo.setProgress(0);
                //Update backupObject stats
                int corruptedCount = backupObjectDao.getSavepointCountByState(localBo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(localBo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);
                localBo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount);
                gr.save(localBo.getStats());
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Same status update as updateBackupObjectVerificationStatus, without the savepoint counter
     * recount.
     */
    public void updateBackupObjectStatus(BackupObject bo, BackupObjectStateInfo.STATUS status) throws BackupObjectServiceException {
        try {
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                if (status.equals(BackupObjectStateInfo.STATUS.NONE))
                    stateInfo.setProgress(0);
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Only VERIFIED and CORRUPTED carry over; null and every other maintenance state become
     * NEUTRAL.
     */
    private Savepoint.CHECK_STATE toCheckState(RepositoryMaintenanceRequest.MaintenanceListener.STATE psCheckState) {
        if (psCheckState == null) {
            return Savepoint.CHECK_STATE.NEUTRAL;
        }
        switch (psCheckState) {
            case VERIFIED:
                return Savepoint.CHECK_STATE.VERIFIED;
            case CORRUPTED:
                return Savepoint.CHECK_STATE.CORRUPTED;
            default:
                return Savepoint.CHECK_STATE.NEUTRAL;
        }
    }

    /**
     * Runs in a new read-only transaction and returns objects whose stateInfo.status is one of the
     * statuses listed by STATUS.getIntermediateStates.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupObject> getInIntermediateStatuses() throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(BackupObject.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", BackupObjectStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Unlike most lookups here, this one and hasSelfBackupObject have no try/catch, so failures
     * reach the caller unwrapped.
     */
    public List<BackupObject> getSelfBackupObject(BackupRepository backupRepository) {
        return gr.getMultipleByAttribute(BackupObject.class, null,
                "repository", backupRepository, "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
    }

    public boolean hasSelfBackupObject(BackupRepository br) {
        int count = gr.getInstanceCount(BackupObject.class, null, "repository", br,
                "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        return count > 0;
    }

    /**
     * Counts SELF_BACKUP objects across all repositories.
     */
    @Transactional(readOnly = true)
    public long getSelfBackupCount() throws BackupObjectServiceException {
        try {
            return gr.getInstanceCount(BackupObject.class, null, "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The returned set holds only one entry, the vid of the object's repository.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(BackupObject backupObject) throws BackupObjectServiceException {
        try {
            Set<String> parents = new HashSet<>();
            backupObject = gr.reattach(backupObject);
            parents.add(InventoryTypeService.toVid(backupObject.getRepository()));
            return parents;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Changes the source type of one object after reattaching it; any failure rolls the
     * transaction back.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setSourceType(BackupObject backupObject, BackupObject.SOURCE_TYPE type) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            backupObject.setSourceType(type);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Unless backupService allows removing objects used by a job, the removal must leave a full
     * savepoint of the same kind: if a valid full one exists, a valid full one must remain,
     * otherwise a corrupted full one must remain. Schedule-retention removals skip that rule
     * unless hasBoBlocking is set. The chain check runs in every case. The message-only exceptions
     * thrown in the body are caught below and wrapped once more.
     */
    @Transactional(readOnly = true)
    public void validateSavepointRemoval(BackupObject bo, List<Savepoint> spRemovedList, BackupObject.REMOVE_ACTION removeAction, boolean hasBoBlocking) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> spList = getSavepoints(bo);
            Savepoint lastUncorruptedSavepoint = savepointService.getLastFullValidSavepoint(spList);
            Savepoint lastCorruptedSavepoint = savepointService.getLastFullInvalidSavepoint(spList, Savepoint.CHECK_STATE.CORRUPTED);
            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();

            // && binds tighter than ||, so the last group reads: the action is not
            // SCHEDULE_RETENTION, or hasBoBlocking is set.
            if (!canRemoveBackupObjectsUsedByJob && (lastUncorruptedSavepoint != null || lastCorruptedSavepoint != null) &&
                    (!BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION.equals(removeAction) || hasBoBlocking)) {
                // list of savepoints after removing
                List<Savepoint> spRemainList = subtractSavepointLists(spList, spRemovedList);
                if (lastUncorruptedSavepoint != null) {
                    if (savepointService.getLastFullValidSavepoint(spRemainList) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.uncorrupted.sp"));
                    }
                } else {
                    if (savepointService.getLastFullInvalidSavepoint(spRemainList, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.sp"));
                    }
                }
            }

            if (willBreakSavepointChains(bo, spRemovedList)) {
                throw new BackupObjectServiceException(Lang.get("services.backup.break.sp.chains"));
            }

        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    // checks whether removing the given savepoints leaves an incremental chain without its base
    public boolean willBreakSavepointChains(BackupObject bo, List<Savepoint> spRemovedList) throws BackupObjectServiceException {
        // Checks only objects without a repository or in an INCREMENTAL_WITH_FULL_BACKUPS
        // repository. Chain F, I1, I2: removing I2 alone or all three is allowed; removing I1
        // alone leaves I2 without its base; removing F and I2 without I1 gives a run that is not
        // contiguous. Both of the last two return true. A full savepoint with no incrementals
        // never breaks a chain.
        try {
            bo = gr.reattach(bo);
            boolean shouldCheckDependentSavepoints = bo.getRepository() == null
                    || bo.getRepository().getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            if (shouldCheckDependentSavepoints) {
                List<Savepoint> spList = getSavepoints(bo);
                // Savepoints in a federated-invalid check state or already pending removal are
                // left out of the chain walk.
                spList.removeIf((sp) -> sp.getCheckState().isFederatedRepositoryInvalidState() || sp.isPendingRemoval());
                List<String> spVidList = InventoryTypeService.toVid(spList);
                // Sorts the caller's spRemovedList in place, so the caller sees the new order
                // after this call.
                Collections.sort(spRemovedList);
                List<String> spVidRemovedList = InventoryTypeService.toVid(spRemovedList);
                // Keyed by created time so that a savepoint stored on another member at the same
                // moment can be recognized below; if two removed savepoints share a created time,
                // the later one in the sorted list replaces the earlier.
                Map<DateTime, Savepoint> spToRemoveMap = new HashMap<>(spRemovedList.size());
                for (Savepoint sp : spRemovedList) {
                    spToRemoveMap.put(sp.getCreated(), sp);
                }
                for (int i = 0; i < spList.size(); i++) {
                    Savepoint savepoint = spList.get(i);
                    // Only FULL savepoints start a chain; savepoints that come before the first
                    // FULL one in the list are never examined.
                    if (savepoint.getType() == Savepoint.TYPE.FULL) {
                        List<String> currentChainSpRemovedVidList = new ArrayList<>();
                        Savepoint latestIncrementalSp = null;
                        if (spVidRemovedList.contains(InventoryTypeService.toVid(savepoint))) {
                            currentChainSpRemovedVidList.add(InventoryTypeService.toVid(savepoint));
                        }
                        int k;
                        for (k = i + 1; k < spList.size(); k++) {
                            Savepoint sp = spList.get(k);
                            if (sp.getType() == Savepoint.TYPE.FULL) {
                                break;
                            }
                            latestIncrementalSp = sp;
                            String spVid = InventoryTypeService.toVid(sp);
                            boolean spBelongToRemovedList = spVidRemovedList.contains(spVid);
                            // An incremental not itself listed for removal still counts as removed
                            // when a listed savepoint has the same created time and is either not
                            // federated or stored on the same actual repository.
                            boolean hasSpDuplicationInRemoveList = !spBelongToRemovedList
                                    && spToRemoveMap.containsKey(sp.getCreated())
                                    && !currentChainSpRemovedVidList.contains(spVid) && (!spToRemoveMap.get(sp.getCreated()).isFederatedRepositorySavepoint()
                                    || spToRemoveMap.get(sp.getCreated()).getActualRepositoryId().equals(sp.getActualRepositoryId()));
                            if (spBelongToRemovedList || hasSpDuplicationInRemoveList) {
                                currentChainSpRemovedVidList.add(spVid);
                            }
                        }
                        // A chain breaks when something in it is removed, it has at least one
                        // incremental, and either its newest incremental survives or the removed
                        // vids do not form one contiguous run in spVidList.
                        if (!currentChainSpRemovedVidList.isEmpty() && latestIncrementalSp != null
                                && (!currentChainSpRemovedVidList.contains(InventoryTypeService.toVid(latestIncrementalSp))
                                || Collections.indexOfSubList(spVidList, currentChainSpRemovedVidList) == -1)) {
                            return true;
                        }
                        // Sets i to the next FULL savepoint (or past the end) after the loop
                        // increment, so incrementals are never scanned as chain starts.
                        i = k - 1;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Keeps source savepoints whose id matches no savepoint in removeList, preserving source
     * order; this compares every pair, so the cost grows with both list sizes.
     */
    private List<Savepoint> subtractSavepointLists(List<Savepoint> sourceList, List<Savepoint> removeList) {
        List<Savepoint> resultList = new ArrayList<>();
        for (Savepoint sp : sourceList) {
            boolean isExists = false;
            for (Savepoint removeSp : removeList) {
                if (sp.getId().equals(removeSp.getId())) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                resultList.add(sp);
            }
        }
        return resultList;
    }

    /**
     * Looks up by uuid alone across all repositories; no exception wrapping.
     */
    public BackupObject getByUuid(String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null, "uuid", uuid);
    }

    /**
     * A missing id makes assertNotNull throw with the common.no.item key, which the catch then
     * wraps in BackupObjectServiceException.
     */
    public BackupObject getBoById(Long id) throws BackupObjectServiceException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * No try/catch, so DAO failures reach the caller as thrown.
     */
    @Transactional(readOnly = true)
    public Boolean isSelfBackup(Long id) throws BackupObjectServiceException {
        return backupObjectDao.isSelfBackup(id);
    }

    /**
     * Reattaches the object, fills job fields from savepoint metadata and saves it; when the
     * metadata response is EMPTY the object is saved unchanged.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            updateJobNameAndJobUuidInternal(bo);
            gr.save(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    private void updateJobNameAndJobUuidInternal(BackupObject bo) {
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo);
        // The comparison is by reference against the EMPTY constant, so only that exact instance
        // leaves the job name, uuid and template flag as they were.
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            bo.setJobName(response.getJobName()).setJobUuid(response.getJobUuid()).setVmTemplate(response.isTemplate());
        }
    }

    /**
     * Only repositories supporting immutable object lock are checked; a savepoint counts as
     * immutable while its immutableExpired is at or after the time backupRepositoryService reports
     * for that repository. Objects without a repository return false.
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepoint(BackupObject bo) {
        bo = gr.reattach(bo);
        BackupRepository br = bo.getRepository();
        if (br != null && br.isImmutableObjectLockSupported()) {
            DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
            List<FilterCriterion> criteria = CollectionUtils.arl(
                    new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                    new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime));
            Filter filter = Filter.create().setCriteria(criteria);
            int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableSp > 0;
        } else {
            return false;
        }
    }

    /**
     * Checks against the given member repository instead of the object's own, restricted to
     * savepoints stored on that member; with corruptedOrMissingSavepointOnly only CORRUPTED or
     * NOT_FOUND savepoints are counted.
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepointInFederatedRepositoryMember(BackupObject bo, BackupRepository br, boolean corruptedOrMissingSavepointOnly) {
        bo = gr.reattach(bo);
        if (br != null && br.isImmutableObjectLockSupported()) {
            DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
            // The criteria are copied into a new ArrayList before the optional check-state
            // criterion is appended.
            List<FilterCriterion> criteria = new ArrayList<>(CollectionUtils.arl(
                    new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                    new FilterCriterion().setName("actualRepositoryId").setType(FilterCriterion.TYPE.EQ).setValue(br.getId()),
                    new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime)));
            if (corruptedOrMissingSavepointOnly) {
                criteria.add(new FilterCriterion().setName("checkState").setType(FilterCriterion.TYPE.IN)
                        .setValues(CollectionUtils.arl(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND)));
            }
            Filter filter = Filter.create().setCriteria(criteria);
            int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableSp > 0;
        } else {
            return false;
        }
    }

    /**
     * Pending removal here means removalState REMOVED; it returns true when at least one such
     * savepoint of the object exists.
     */
    @Transactional(readOnly = true)
    public boolean hasPendingRemovalSavepoint(BackupObject bo) {
        bo = gr.reattach(bo);
        List<FilterCriterion> criteria = CollectionUtils.arl(
                new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                new FilterCriterion().setName("removalState").setType(FilterCriterion.TYPE.EQ).setValue(Savepoint.REMOVAL_STATE.REMOVED));
        Filter filter = Filter.create().setCriteria(criteria);
        int totalPendingRemovalSp = gr.getInstanceCount(Savepoint.class, filter);
        return totalPendingRemovalSp > 0;
    }

    /**
     * Like hasImmutableSavepoint, but only CORRUPTED or NOT_FOUND savepoints whose immutable lock
     * has not yet expired are counted.
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableCorruptedOrMissingSavepoint(BackupObject bo) {
        bo = gr.reattach(bo);
        BackupRepository br = bo.getRepository();
        if (br != null && br.isImmutableObjectLockSupported()) {
            DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
            List<FilterCriterion> criteria = CollectionUtils.arl(
                    new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                    new FilterCriterion().setName("checkState").setType(FilterCriterion.TYPE.IN).setValues(CollectionUtils.arl(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND)),
                    new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime));
            Filter filter = Filter.create().setCriteria(criteria);
            int totalImmutableCorruptedSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableCorruptedSp > 0;
        } else {
            return false;
        }
    }

    /**
     * Splits the window (endTime minus days plus one second, through endTime) into one-day buckets
     * that include their start and exclude their end; with days = 2 the buckets are [T-2d+1s,
     * T-1d+1s) and [T-1d+1s, T+1s). The consumed rows are loaded once and summed per bucket in
     * memory, and days of 0 or less yield an empty list.
     */
    @Transactional(readOnly = true)
    public GetBackupSizeResponse getBackupSizeInXDays(int days, DateTime endTime) throws BackupObjectServiceException {
        try {
            DateTime startTime = endTime.minusDays(days).plusSeconds(1);
            List<BackupSizeInfo> backupSizeInfo = new ArrayList<>();
            List<ConsumedSavepointInfo> list = savepointDao.getBackupObjectSavepointConsumedInfo(startTime, endTime);
            for (int i = 0; i < days; i++) {
                BackupSizeInfo info = new BackupSizeInfo().setDate(startTime);
                DateTime start = startTime;
                DateTime end = startTime.plusDays(1);
                long sumForThisDay = list.stream().filter(sp -> sp.getCreated().compareTo(start) >= 0 && sp.getCreated().compareTo(end) < 0)
                        .mapToLong(ConsumedSavepointInfo::getConsumed).sum();
                info.setSize(info.getSize() + sumForThisDay);
                backupSizeInfo.add(info);
                startTime = end;
            }
            return new GetBackupSizeResponse(backupSizeInfo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return backupObjectDao.countVmTypes(vidList);
    }

    /**
     * Mutates the plugin objects in place: each VCLOUD_VAPP gets the union of child uuids reported
     * by its hypervisor's SavepointProcessingIntegration for all its savepoints and is marked as
     * not a child; each VCLOUD_VM is marked as a child when some vApp lists its uuid. VMs that no
     * vApp lists keep their previous isChild value, and other source types are untouched.
     */
    public void updateParentAndChildBos(Collection<AbstractPluginBackupObject> pboList) {
        List<AbstractPluginBackupObject> vmBos = new ArrayList<>();
        List<AbstractPluginBackupObject> vappBos = new ArrayList<>();
        for (AbstractPluginBackupObject pbo : pboList) {
            if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                try {
                    SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType());
                    Set<String> childBackupObjectUuids = new HashSet<>();
                    for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                        List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);
                        if (savepointChildBackupObjectUuids != null) childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                    }
                    pbo.setChildBackupObjectUuids(new ArrayList(childBackupObjectUuids));
                    pbo.setIsChild(false);
                    vappBos.add(pbo);
                } catch (Throwable t) {
                    alerter.l7error("services.bo.update.failed", new Object[]{Utils.getDescription(t)});
                }
            } else if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM) {
                vmBos.add(pbo);
            }
        }
        for (AbstractPluginBackupObject vmPbo : vmBos) {
            for (AbstractPluginBackupObject vappPbo : vappBos) {
                if (vappPbo.getChildBackupObjectUuids().contains(vmPbo.getUuid())) {
                    vmPbo.setIsChild(true);
                    break;
                }
            }
        }
    }

    public void decryptHashByKms(BackupObject bo) {
        decryptHashByKms(bo, null);
    }

    /**
     * With a null list, all savepoints of the object are loaded; with a given list, savepoints
     * without an id are dropped. The encryption info is fetched once for all ids; if that fails,
     * each savepoint falls back to the one-argument decrypt. A failure on one savepoint is logged
     * and the rest continue.
     */
    public void decryptHashByKms(BackupObject bo, @N List<Savepoint> savepoints) {
        List<Savepoint> savepointList;
        if (savepoints == null) {
            bo = gr.reattach(bo);
            savepointList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
        } else {
            savepointList = new ArrayList<>(savepoints.size());
            for (Savepoint sp : savepoints) {
                if (sp.getId() != null) {
                    savepointList.add(sp);
                }
            }
        }
        if (savepointList.isEmpty()) {
            return;
        }
        // When a savepoint list is passed, bo is not reattached, so the source type is read from
        // the object as given.
        boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType();
        Set<Long> withEncryption = null;
        try {
            List<Long> savepointIds = new ArrayList<>(savepointList.size());
            for (Savepoint sp : savepointList) {
                savepointIds.add(sp.getId());
            }

            // The key set holds the ids of savepoints that have encryption info; membership is
            // passed to the three-argument decrypt as a flag.
            withEncryption = savepointEncryptionOptionsService.getSavepointEncryptionInfos(savepointIds).keySet();
        } catch (SavepointServiceException exception) {
            alerter.error(exception);
        }
        for (Savepoint sp : savepointList) {
            try {
                if (withEncryption == null) {
                    savepointEncryptionOptionsService.decryptHashByKms(sp);
                } else {
                    savepointEncryptionOptionsService.decryptHashByKms(sp, isSelfBackup, withEncryption.contains(sp.getId()));
                }
            } catch (SavepointServiceException exception) {
                alerter.l7error("aws.kms.savepoint.decrypt.hash.by.kms.error", new Object[]{sp.getUuid(), sp.getId()});
                alerter.error(exception);
            }
        }
    }

    @Transactional(readOnly = true)
    public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint savepoint) {
        savepoint = gr.reattach(savepoint);
        return savepointEncryptionOptionsService.getSavepointEncryptionState(savepoint);
    }

    /**
     * The first element of the verification result is read as a boolean; any exception during
     * verification counts as corrupted, so in updateSavepointState such a savepoint is set to
     * CORRUPTED.
     */
    private boolean isCorruptEncryptedSavepoint(Savepoint sp) {
        try {
            return (boolean) savepointEncryptionOptionsService.verifySavepointEncryptionMetadata(sp).getOne();
        } catch (Exception exception) {
            return true;
        }
    }

    @Transactional(readOnly = true)
    public List<BackupObject> getBackupObjectRelatedToRepositoryMember(BackupRepository federatedRepository,
                                                                       BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            // The join through federatedMemberLinks can return one object several times, so a
            // LinkedHashMap keyed by id keeps the first occurrence and the query order.
            List<BackupObject> backupObjects = gr.getMultipleByAttribute(BackupObject.class,
                    Restriction.withAlias("federatedMemberLinks"),
                    "repository", federatedRepository,
                    "federatedMemberLinks.memberId", federatedRepositoryMember.getId());
            Map<Long, BackupObject> distinctById = new LinkedHashMap<>();
            for (BackupObject backupObject : backupObjects) distinctById.putIfAbsent(backupObject.getId(), backupObject);
            return new ArrayList<>(distinctById.values());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * gr.initialize is called on the members collection before it is returned from this read-only
     * transaction.
     */
    @Transactional(readOnly = true)
    public List<BackupRepository> getFederatedRepositoryMembers(BackupObject bo) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            gr.initialize(bo.getFederatedRepositoryMembers());
            return bo.getFederatedRepositoryMembers();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Long> getIdsByFederatedRepositoryMember(BackupRepository federatedRepository,
                                                        BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            List<BackupObject> backupObjects = getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
            return backupObjects.stream().map(BackupObject::getId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Savepoints of the object whose actual repository is the given member, in created ascending
     * order.
     */
    public List<Savepoint> getSavepointOfTheFederatedRepositoryMember(BackupObject bo, Long federatedRepositoryMemberId) throws BackupObjectServiceException {
        try {
            return gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created")
                    , "backupObjectSavepointId", bo.getId(),
                    "actualRepositoryId", federatedRepositoryMemberId);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns the objects whose ids the DAO reports for the DUPLICATED and ORPHANED savepoint
     * states among the repository's objects.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getDuplicatedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<Long> boIdList = backupObjectDao.getBackupObjectIds(br);
            List<Long> duplicatedBoIdList = backupObjectDao.getBackupObjectIdsBySavepointStates(boIdList,
                    CollectionUtils.arl(Savepoint.CHECK_STATE.DUPLICATED, Savepoint.CHECK_STATE.ORPHANED));
            return gr.getMultipleByAttribute(BackupObject.class, null, "id", duplicatedBoIdList);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * For each object not in condition NOT_FOUND, the corrupted, not-found and consumed stats are
     * rebuilt, and the condition becomes NORMAL if some member is accessible or INACCESSIBLE
     * otherwise; an object with no members becomes INACCESSIBLE.
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedBackupObjectState(BackupRepository br) throws BackupObjectServiceException {
        try {
            br = gr.reattach(br);
            List<BackupObject> boList = getByRepository(br);
            boolean isRealFederatedRepository = BackupRepository.TYPE.FEDERATED == br.getType();

            for (BackupObject bo : boList) {
                if (bo.getCondition().equals(Hierarchical.CONDITION.NOT_FOUND)) {
                    continue;
                }

                int corruptedCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);
                long consumed = bo.getTotalSavepointConsumedSize();
                bo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount).setConsumed(consumed);
                boolean hasAccessible = false;
                for (BackupRepository brMember : bo.getFederatedRepositoryMembers()) {
                    // For a repository of TYPE.FEDERATED a member must also report attached as
                    // TRUE; null counts as not attached. Other repository types only need the
                    // member to be accessible.
                    if (brMember.isAccessible() && (!isRealFederatedRepository
                            || (Boolean.TRUE.equals(brMember.getStateInfo().getAttached())))) {
                        hasAccessible = true;
                        break;
                    }
                }
                if (hasAccessible) {
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                } else {
                    bo.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                }
                gr.save(bo);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * For each object linked to the member, the member is dropped from the object's member list.
     * If no members remain, the whole object moves to the member repository: federated ids on its
     * savepoints are cleared and federated-invalid check states become NEUTRAL. Otherwise only the
     * member's savepoints move to a new standalone object. Objects that do not list the member are
     * skipped.
     */
    public void updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(BackupRepository federatedRepository, BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            List<BackupObject> backupObjects = getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
            for (BackupObject backupObject : backupObjects) {
                List<Long> repositoryIds = backupObject.getFederatedRepositoryMembers().stream()
                        .map(BackupRepository::getId)
                        .distinct()
                        .collect(Collectors.toList());

                if (!repositoryIds.contains(federatedRepositoryMember.getId())) {
                    continue;
                }

                backupObject.getFederatedRepositoryMembers().removeIf(member -> member.getId().equals(federatedRepositoryMember.getId()));
                if (backupObject.getFederatedRepositoryMembers().isEmpty()) {
                    backupObject.getSavepoints().forEach(sp -> {
                        sp.setActualRepositoryId(null)
                                .setFederatedRepositoryId(null)
                                .setCheckState(sp.getCheckState().isFederatedRepositoryInvalidState() ? Savepoint.CHECK_STATE.NEUTRAL : sp.getCheckState());
                    });
                    backupObject.setRepository(federatedRepositoryMember);
                    gr.saveAndFlush(backupObject);
                } else {
                    // the scenario where there is a single backup object for multiple members
                    moveSavepointsOfRemovedMemberToStandaloneBackupObject(backupObject, federatedRepositoryMember);
                }
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Savepoints stored on the removed member are moved to a new standalone object in that member
     * repository. If none of them has an id, only the federated object (already without the
     * member) is saved.
     */
    private void moveSavepointsOfRemovedMemberToStandaloneBackupObject(BackupObject federatedBackupObject, BackupRepository removedMember) {
        Long federatedBackupObjectId = federatedBackupObject.getId();
        List<Savepoint> movedSavepoints = federatedBackupObject.getSavepoints().stream()
                .filter(savepoint -> removedMember.getId().equals(savepoint.getActualRepositoryId()))
                .collect(Collectors.toList());
        List<Long> movedSavepointIds = movedSavepoints.stream()
                .map(Savepoint::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (movedSavepointIds.isEmpty()) {
            gr.saveAndFlush(federatedBackupObject);
            return;
        }

        BackupObject standaloneBackupObject = gr.save(createStandaloneBackupObject(federatedBackupObject, removedMember));
        Long standaloneBackupObjectId = standaloneBackupObject.getId();

        // The flush writes the new standalone row and pending changes before the DAO statements
        // refer to its id; after the detach both objects are read back by id, so their savepoint
        // lists and stats below reflect the reparented savepoints.
        gr.flush();
        gr.detach(movedSavepoints);
        gr.detach(Arrays.asList(federatedBackupObject, standaloneBackupObject));

        backupObjectDao.reparentSavepoints(movedSavepointIds, standaloneBackupObjectId);
        // Scan log metadata of the moved savepoints is pointed at the standalone object as well,
        // with the same id list as the reparenting.
        ransomwareScanLogStorageService.reassignMetadataBackupObjectForSavepoints(movedSavepointIds, standaloneBackupObjectId);

        BackupObject reloadedFederatedBackupObject = gr.get(BackupObject.class, federatedBackupObjectId);
        BackupObject reloadedStandaloneBackupObject = gr.get(BackupObject.class, standaloneBackupObjectId);
        ValidationUtils.assertNotNull(reloadedFederatedBackupObject, "common.no.item");
        ValidationUtils.assertNotNull(reloadedStandaloneBackupObject, "common.no.item");

        // removeIf is repeated on the reloaded federated object; if the member is already gone
        // from its list this changes nothing.
        reloadedFederatedBackupObject.getFederatedRepositoryMembers().removeIf(member -> member.getId().equals(removedMember.getId()));
        updateSavepointStats(reloadedFederatedBackupObject);
        updateSavepointStats(reloadedStandaloneBackupObject);

        gr.save(reloadedStandaloneBackupObject);
        gr.saveAndFlush(reloadedFederatedBackupObject);

        alerter.l7info(Options.prefixedBy(reloadedFederatedBackupObject),
                "services.backup.federated.operation.save.member.removing.savepoints",
                movedSavepointIds.size(), removedMember.getName(), standaloneBackupObjectId);
    }

    /**
     * The standalone object shares the federated object's uuid, name, source type, hypervisor
     * type, child flag, updated time and condition but belongs to the removed member repository;
     * it starts with empty stats, status NONE with progress 0 and an empty savepoint list.
     */
    private static BackupObject createStandaloneBackupObject(BackupObject federatedBackupObject, BackupRepository removedMember) {
        BackupObject standaloneBackupObject = new BackupObject();
        standaloneBackupObject
                .setRepository(removedMember)
                .setUuid(federatedBackupObject.getUuid())
                .setName(federatedBackupObject.getName())
                .setSourceType(federatedBackupObject.getSourceType())
                .setHvType(federatedBackupObject.getHvType())
                .setIsChild(federatedBackupObject.isChild())
                .setUpdated(federatedBackupObject.getUpdated())
                .setStats(new BackupObjectStats())
                .setStateInfo(new BackupObjectStateInfo().setStatus(BackupObjectStateInfo.STATUS.NONE).setProgress(0))
                .setSavepoints(new ArrayList<>())
                .setCondition(federatedBackupObject.getCondition());
        return standaloneBackupObject;
    }

    /**
     * Recounts from the savepoints currently loaded: not-found through isNotFound, corrupted by
     * comparing the check state with CORRUPTED, consumed from getTotalSavepointConsumedSize.
     * Missing stats are created and a null savepoint list counts as empty.
     */
    private static void updateSavepointStats(BackupObject backupObject) {
        if (backupObject.getStats() == null) {
            backupObject.setStats(new BackupObjectStats());
        }
        List<Savepoint> savepoints = backupObject.getSavepoints() == null ? Collections.emptyList() : backupObject.getSavepoints();
        int notFound = (int) savepoints.stream().filter(Savepoint::isNotFound).count();
        int corrupted = (int) savepoints.stream().filter(sp -> Savepoint.CHECK_STATE.CORRUPTED == sp.getCheckState()).count();
        backupObject.getStats()
                .setCorrupted(corrupted)
                .setNotFound(notFound)
                .setConsumed(backupObject.getTotalSavepointConsumedSize());
    }

    /**
     * Single-savepoint variant: instead of throwing it sets flags on savepointDto, and it has no
     * removeAction or hasBoBlocking exemption. The remaining list drops the savepoint by id
     * through Objects.equals.
     */
    @Transactional(readOnly = true)
    public void validateSavepointRemoval(BackupObject backupObject, Savepoint savepoint, SavepointDto savepointDto) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            List<Savepoint> spList = getSavepoints(backupObject);
            Savepoint lastUncorruptedSavepoint = savepointService.getLastFullValidSavepoint(spList);
            Savepoint lastCorruptedSavepoint = savepointService.getLastFullInvalidSavepoint(spList, Savepoint.CHECK_STATE.CORRUPTED);
            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            if (!canRemoveBackupObjectsUsedByJob && (lastUncorruptedSavepoint != null || lastCorruptedSavepoint != null)) {
                List<Savepoint> spRemainList = spList.stream()
                        .filter(sp -> !Objects.equals(sp.getId(), savepoint.getId()))
                        .collect(Collectors.toList());
                if (lastUncorruptedSavepoint != null) {
                    if (savepointService.getLastFullValidSavepoint(spRemainList) == null) {
                        savepointDto.setLastUncorruptedRemaining(true);
                    }
                } else {
                    if (savepointService.getLastFullInvalidSavepoint(spRemainList, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        savepointDto.setLastCorruptedRemaining(true);
                    }
                }
            }

            if (willBreakSavepointChains(backupObject, Collections.singletonList(savepoint))) {
                savepointDto.setHasDependentSp(true);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Delegates to GetBackupObjectEncryptionStateOperation without reattaching the object or
     * wrapping failures.
     */
    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
        return getBackupObjectEncryptionStateOperation.getBackupObjectEncryptionState(bo);
    }

    public GetBackupObjectListSupportOperation.BackupObjectListSupport getBackupObjectListSupport(List<BackupObject> bos) throws BackupObjectServiceException {
        return getBackupObjectListSupportOperation.getBackupObjectListSupport(bos);
    }

    /**
     * Disk capacity of the last savepoint, or 0 when the object has none.
     */
    public static Long getBackupObjectDiskCapacityKb(BackupObject backupObject) {
        long size = 0;
        Savepoint sp = backupObject.getLastSavepoint();
        if (sp != null) {
            size = getSavepointDiskCapacityKb(sp);
        }
        return size;
    }

    /**
     * Sums the capacities of the virtual disks; only when that sum is 0 and fullSize is positive
     * is getFullSizeInKb used. Disks of 100 KB and 200 KB give 300; no disks with a positive full
     * size give the full size in KB.
     */
    public static long getSavepointDiskCapacityKb(Savepoint sp) {
        long size = 0;
        for (Disk disk : sp.getVirtualDisks()) {
            size += disk.getCapacityInKb();
        }
        if (size == 0 && sp.getFullSize() != null && sp.getFullSize() > 0) {
            size = sp.getFullSizeInKb();
        }
        return size;
    }

    @Transactional(readOnly = true)
    public List<BackupObjectFields1> getBackupObjectFields1(List<String> boVidList) throws BackupObjectServiceException {
        try {
            /** get the last savepoint size of the backupObject */
            List<BackupObjectFields1> backupObjectFieldList = new ArrayList<>(boVidList.size()); // the result
            // The result list and boIds stay parallel to boVidList: an object that does not exist
            // gets a null entry, while its id parsed from the vid still fills the slot at the same
            // index.
            Long[] boIds = new Long[boVidList.size()]; // list of ids whose consumed size should be retrieved
            // navigate the bo list
            for (int i = 0; i < boVidList.size(); i++) {
                String boVid = boVidList.get(i);
                boolean boExists = InventoryUtils.exists(gr, boVid);
                BackupObjectFields1 dto = null;
                boIds[i] = InventoryTypeService.fromVid(boVid).getTwo();
                if (boExists) {
                    dto = new BackupObjectFields1();
                    SavepointDao.SavepointSizeInfo savepointSizeInfo = savepointService.getLatestSavepointSizeInfo(boVid);
                    if (savepointSizeInfo != null) {
                        dto.setCapacityKb(savepointSizeInfo.getSizeKb());
                    }
                }
                backupObjectFieldList.add(dto);
            }

            // get the consumed properties for all the backup objects
            Long[] consumedKb = backupObjectDao.getBackupObjectConsumedKb(boIds);
            // update the consumed in the result DTO
            for (int i = 0; i < boVidList.size(); i++) {
                BackupObjectFields1 dto = backupObjectFieldList.get(i);
                if (dto != null) {
                    dto.setConsumedKb(consumedKb[i] == null ? 0 : consumedKb[i]);
                }
            }
            return backupObjectFieldList;

        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns how many savepoints changed to CORRUPTED in this call. Null or empty uuids return 0
     * before any lookup; a missing object logs a warning and returns 0. With uuids {a, b, z}, a
     * already CORRUPTED, b NEUTRAL and z unknown, only b changes and the result is 1. Duplicate
     * uuids collapse in the set.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public int markSavepointsCorrupted(BackupRepository br, String boUuid, Collection<String> spUuids) throws BackupObjectServiceException {
        try {
            if (spUuids == null || spUuids.isEmpty()) {
                return 0;
            }
            BackupObject backupObject = getBoByUuid(br, boUuid);
            if (backupObject == null) {
                alerter.l7warn("services.bo.sp.state.update1", new Object[]{boUuid});
                return 0;
            }
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Set<String> corruptedUuids = new HashSet<>(spUuids);
            int newlyCorrupted = 0;
            for (Savepoint sp : backupObject.getSavepoints()) {
                if (corruptedUuids.contains(sp.getUuid())
                        && !Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                    sp.setCheckState(Savepoint.CHECK_STATE.CORRUPTED).setChecked(now);
                    gr.save(sp);
                    newlyCorrupted++;
                    alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking",
                            new Object[]{sp.getUuid(), sp.getCheckState()});
                }
            }
            return newlyCorrupted;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Same lookup as getBoByUuidAndRepository but without exception wrapping, for use inside
     * methods that already catch Throwable.
     */
    private BackupObject getBoByUuid(BackupRepository br, String uuid) {
        return gr.getSingleByAttribute(BackupObject.class, null, "repository", br, "uuid", uuid);
    }

    /**
     * Id and name kept from a removed backup object, so removeBy can return Identifiable entries
     * built from values read from the entities after their batch has been removed and flushed.
     */
    private record RemovedBackupObject(Long id, String name) implements Identifiable {

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
