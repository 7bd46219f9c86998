/*
 * Synchronizes a stored backup object and its savepoints with what a repository plugin reports,
 * inside a transaction of its own. createOrUpdate sends federated repository members and FI job
 * repositories to a path that attaches the object to the federated repository and keeps one
 * savepoint copy per member repository. All other repositories go to a standalone path. Both paths
 * build or reuse the object, mark stored savepoints the plugin no longer reports, refresh matched
 * ones through updateSavepoint and create the rest. They then derive the name, stats and any
 * mismatching S3 storage class before saving, and failures are logged and rethrown as
 * BackupObjectServiceException.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.model.BackupObjectVmInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.integration.UncommittedSavepointVolatileObjectInfo;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateBackupObjectOperation extends AbstractCreateOrUpdateBackupObjectOperation {

    /**
     * Supplies the repository clock that updateSavepoint compares retention locks against.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Used only by checkAndRemoveUncommittedSavePoints, to remove uncommitted-savepoint volatile
     * entries for this backup object.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Builds Savepoint entities from plugin savepoints on both paths; its static isSameSavepoint
     * also keeps a savepoint from being added twice.
     */
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Receives discovery events for new backup objects and savepoints; only the standalone path
     * writes to it.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Queried for the encryption state of savepoints newly added to a backup object that already
     * has an id; the result is only logged.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Parses the JSON data of uncommitted-savepoint volatile objects; pretty printing has no
     * effect on parsing.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

    /**
     * REQUIRES_NEW runs each call in its own transaction and suspends any caller transaction.
     * rollbackFor Throwable rolls that transaction back on any failure, including the
     * BackupObjectServiceException both paths rethrow. When disableConsumed is true, a stored
     * savepoint consumed size is kept unless the plugin reports a positive one. The response is
     * null when the standalone path finds nothing to save.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public CreateOrUpdateBackupObjectResponse createOrUpdate(BackupRepository br, AbstractPluginBackupObject pbo, boolean disableConsumed) throws BackupObjectServiceException {
        // FI job repositories take the federated path as well, even when they are not federated
        // members.
        if (br.isFederatedRepositoryMember() || br.isFiJobRepository()) {
            return createOrUpdateForFederatedRepositoryMember(br, pbo, disableConsumed);
        } else {
            return createOrUpdateForStandaloneRepository(br, pbo, disableConsumed);
        }
    }

    /**
     * Standalone sync keeps a single stored savepoint per uuid, with no per-member copies. It
     * returns null and saves nothing when the object is new and no plugin savepoint is left to add
     * after the uncommitted check.
     */
    private CreateOrUpdateBackupObjectResponse createOrUpdateForStandaloneRepository(BackupRepository br, AbstractPluginBackupObject pbo, boolean disableConsumed) throws BackupObjectServiceException {
        // A null result means the plugin object is seen for the first time; the branch below then
        // builds a fresh entity.
        BackupObject bo = getBoByUuid(br, pbo.getUuid());

        try {
            List<Savepoint> notFoundSavepoints = new ArrayList<>();
            if (bo == null) {
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start1");
                alerterBackupLifecycle.l7info("services.bo.lifecycle.discover", pbo.getUuid(), pbo.getName());
                // Only parent objects take the plugin's child uuid list; child objects keep none.
                bo = new BackupObject().setIsChild(pbo.getIsChild());
                if (!bo.isChild()) bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
            } else {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.start2");
            }

            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start3", pbo.getUuid());

            // Existing stats, VM info and state info are reused so their other values survive; a
            // new object starts with status NONE, progress 0 and no alert. The object-level
            // consumed size is taken straight from the plugin object here, unlike the federated
            // path.
            BackupObjectStats stats = bo.getStats() == null ? new BackupObjectStats() : bo.getStats();
            stats.setConsumed(pbo.getConsumedSize());

            BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ? new BackupObjectVmInfo() : bo.getVmInfo();
            BackupObjectStateInfo stateInfo = bo.getStateInfo() == null ? new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) : bo.getStateInfo();

            bo.setStats(stats)
                  .setVmInfo(vmInfo)
                  .setStateInfo(stateInfo);

            // The condition is reset to NORMAL on every sync, and the hypervisor type comes from
            // the plugin object's type info.
            bo.setUuid(pbo.getUuid())
                  .setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType())
                  .setCondition(Hierarchical.CONDITION.NORMAL);

            // A plugin object without a source type is treated as a VM backup.
            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }
            bo.setSourceType(toBackupSourceType(sourceType));
            bo.setRepository(br);

            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<Savepoint>(5));
            }

            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();

            // Indexes plugin savepoints by uuid in plugin order, keeping the first entry for a
            // repeated uuid. Entries are removed as stored savepoints match them, so whatever is
            // left afterwards is the set of savepoints to create.
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                if (pluginSavepointsMap.containsKey(ps.getUuid())) {
                    continue;
                }
                pluginSavepointsMap.put(ps.getUuid(), ps);
            }

            // Update already existing savepoints.
            for (Savepoint sp : bo.getSavepoints()) {
                // A stored savepoint with no plugin counterpart goes into the response's not-found
                // list when it is already REMOVED. Otherwise it is marked NOT_FOUND with the
                // current time. One that is already NOT_FOUND is left untouched, so its check time
                // is not refreshed on each sync.
                AbstractPluginSavepoint psp = pluginSavepointsMap.get(sp.getUuid());
                if (psp == null) {
                    if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing2", sp.getName(), sp.getId(), sp.getUuid());
                        notFoundSavepoints.add(sp);
                    } else {
                        if (!sp.isNotFound()) {
                            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing", sp.getName(), sp.getId(), sp.getUuid());
                            sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND)
                                    .setChecked(DatetimeUtils.getCurrentDatetime());
                            gr.save(sp);
                        }
                    }
                    continue;
                }
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update", sp.getName(), sp.getId(), sp.getUuid());
                // Removing the match keeps it out of the creation loop below.
                pluginSavepointsMap.remove(psp.getUuid());
                updateSavepoint(pbo, bo, sp, psp, disableConsumed);
            }
            // Runs only when unmatched plugin savepoints remain and the object's source type asks
            // for the check; it may remove uuids from the map so those savepoints are not created.
            if (!pluginSavepointsMap.isEmpty() && bo.getSourceType().shouldCheckUncommittedSavepoint()) {
                checkAndRemoveUncommittedSavePoints(br, bo, pbo, pluginSavepointsMap);
            }

            // Update only new savepoints (for already discovered savepoints new have been updated above during the iteration).
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // The new entity is appended only when no equivalent savepoint, judged by
                // isSameSavepoint with its actual repository id, is already in the list; otherwise
                // it is just logged.
                Savepoint sp = createOrUpdateSavepointOperation.create(bo, psp);

                if (bo.getSavepoints().stream().noneMatch(s -> CreateOrUpdateSavepointOperation.isSameSavepoint(s, sp, sp.getActualRepositoryId()))) {
                    bo.getSavepoints().add(sp);
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added", sp.getName(), sp.getUuid());
                    alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), bo.getUuid());
                    // Savepoints added to an object that already has an id are linked to it by
                    // that id and have their encryption state logged; for a new object this step
                    // is skipped.
                    if (bo.getId() != null) {
                        sp.setBackupObjectSavepointId(bo.getId());
                        CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
                        if (spEncryptionState != null) {
                            alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail", sp.getName(), sp.getUuid(), spEncryptionState.getOne().name(), spEncryptionState.getTwo().name());
                        }
                    }
                } else {
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added.other.thread", sp.getName(), sp.getUuid());
                }
            }

            // Example: a first-seen object whose plugin savepoints were all dropped as uncommitted
            // has no id and an empty list, so nothing is saved and null is returned.
            if (bo.getId() == null && bo.getSavepoints().isEmpty()) {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.no.sp");
                return null;
            }

            // Runs after the savepoint list is final, so the metadata of newly added savepoints is
            // inspected too.
            BackupRepository.S3_STORAGE_CLASS importedS3StorageClass = findMismatchingS3StorageClass(br, bo);

            updateJobNameAndJobUuidInternal(bo);

            // The update time comes from the plugin, not the local clock.
            bo.setUpdated(pbo.getLastUpdated());

            // Self-backup objects always get the localized title. Others take the latest
            // savepoint's name when they have no name yet or the hypervisor integration asks for
            // it, and fall back to the plugin uuid when there is no savepoint.
            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                        .get(bo.getHvType());
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }
            // Counted over the whole list after this pass, so it includes savepoints marked
            // NOT_FOUND above and excludes those that updateSavepoint reset.
            int totalNotFoundSp = (int) bo.getSavepoints().stream()
                   .filter(Savepoint::isNotFound)
                   .count();

            bo.getStats().setNotFound(totalNotFoundSp);

            gr.save(bo);

            alerter.l7info(Options.prefixedBy(bo), "services.bo.create.succeeded");
            return new CreateOrUpdateBackupObjectResponse(bo, notFoundSavepoints, importedS3StorageClass);

        } catch (Throwable t) {
            // Any failure, runtime errors included, is logged with the plugin object prefix and
            // wrapped, which also rolls the transaction back.
            alerter.l7error(CustomOptions.prefixedBy(pbo), "services.bo.create.failed", Utils.getDescription(t));
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Creates or updates a BackupObject from a plugin BackupObject for a federated repository member.
     * <p>
     * This method does the following:
     *
     * <ul>
     *     <li>Retrieves or creates the target BackupObject</li>
     *     <li>Updates or creates savepoints as needed</li>
     *     <li>Handles duplicate savepoints by marking them</li>
     *     <li>Updates metadata, statistics, and status information</li>
     * </ul>
     * Duplicate savepoint management logic:
     * When more than one savepoint exists in the group with the same uuid, it must be checked:
     * <ul>
     *     <li>{@code repositoryId == minRepoIdOfBackupObject}: The current repository is the "owner" holding the original one with (the lowest) actualRepositoryId.</li>
     *     <li>{@code repositoryId >  minRepoIdOfBackupObject}: A new duplicated entry must be added (not the case for older entries since they should already exist).</li>
     * </ul>
     * <p>
     * Otherwise, a new one is added with DUPLICATED state.
     *
     * @param br     The backup repository
     * @param pbo    The plugin backup object
     * @return {@link CreateOrUpdateBackupObjectResponse} object containing the synchronized BackupObject,
     * a List of {@link Savepoint} objects in removed state that were not found, plus {@link BackupRepository.S3_STORAGE_CLASS}
     * @throws BackupObjectServiceException if an error occurs during processing
     */
    private CreateOrUpdateBackupObjectResponse createOrUpdateForFederatedRepositoryMember(BackupRepository br, AbstractPluginBackupObject pbo, boolean disabledConsumed)
            throws BackupObjectServiceException {
        BackupObject bo = null;
        // Only federated repository members and FI job repositories are handled here.
        if (!br.isFederatedRepositoryMember() && !br.isFiJobRepository()) {
            // Thrown before the try, so it is neither logged nor wrapped in
            // BackupObjectServiceException.
            throw new IllegalArgumentException(); // Should not be allowed.
        }

        try {
            List<Savepoint> notFoundSavepoints = new ArrayList<>();

            // The federated repository is loaded once; its uuid is what
            // isSavepointMigrationPending compares against.
            Long federatedRepositoryId = br.getFederatedRepositoryId();
            BackupRepository federatedRepository = gr.get(BackupRepository.class, federatedRepositoryId);

            // For a federated member the object is looked up in the federated repository. For an
            // FI job repository that is not a member, the lookup uses the repository itself,
            // although setBackupObjectRepositoryMember below still attaches the object to the
            // federated repository.
            bo = getBackupObjectOfTheRepositoryByUuid(br, pbo.getUuid());
            // One timestamp shared by the DUPLICATED marks set while walking the existing groups.
            DateTime now = DateTime.now();

            if (bo == null) {
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start1");

                // Unlike the standalone path, no discovery lifecycle event is written for a new
                // object.
                bo = new BackupObject();
                bo.setIsChild(pbo.getIsChild());
                if (!bo.isChild()) bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());

            } else {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.start2");
            }

            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start3", pbo.getUuid());

            BackupObjectVmInfo vmInfo = bo.getVmInfo() == null ? new BackupObjectVmInfo() : bo.getVmInfo();
            BackupObjectStateInfo stateInfo = bo.getStateInfo() == null ? new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) : bo.getStateInfo();
            // The consumed size is not taken from the plugin object here; it is recomputed from
            // the savepoints near the end.
            BackupObjectStats stats = bo.getStats() == null ? new BackupObjectStats() : bo.getStats();

            bo.setStats(stats)
                    .setVmInfo(vmInfo)
                    .setStateInfo(stateInfo);

            bo.setUuid(pbo.getUuid())
                    .setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }
            bo.setSourceType(toBackupSourceType(sourceType));
            // Attaches the object to the federated repository and records this repository as a
            // member once.
            setBackupObjectRepositoryMember(br, bo);

            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<Savepoint>(5));
            }

            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();

            // Maps plugin savepoints by uuid; for a repeated uuid the last entry wins but keeps
            // the first one's position. Matched entries are removed during the group walk, and
            // what remains is created afterwards.
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                pluginSavepointsMap.put(ps.getUuid(), ps);
            }

            // Group savepoints by UUID
            Map<String, java.util.List<Savepoint>> savepointMap = new HashMap<>();
            // Stored savepoints are grouped by uuid because the same savepoint can exist once per
            // member repository, each copy carrying its own actual repository id.
            for (Savepoint savepoint : bo.getSavepoints()) {
                if (savepointMap.containsKey(savepoint.getUuid())) {
                    savepointMap.get(savepoint.getUuid()).add(savepoint);
                    continue;
                }
                List<Savepoint> savepointList = new ArrayList<>();
                savepointList.add(savepoint);
                savepointMap.put(savepoint.getUuid(), savepointList);
            }

            // Used as a set of repository ids. After the walk, every non-migrating savepoint of
            // the object held in one of these repositories is marked DUPLICATED, not only those
            // that share a uuid.
            Map<Long, Long> duplicatedSpNeedToUpdateChain = new HashMap<>();

            // Uuids whose savepoint, created for this repository in the loop below, must start as
            // DUPLICATED.
            List<String> duplicatedSpAdd = new ArrayList<>();

            // Savepoint uuid -> previous primary savepoint
            Map<String, Savepoint> changePrimarySp = new HashMap<>();

            // Update already existing savepoints.
            for (Map.Entry<String, List<Savepoint>> entry : savepointMap.entrySet()) {
                String savepointUuid = entry.getKey();
                List<Savepoint> currentSavepointList = entry.getValue();
                // A group with no plugin counterpart is checked copy by copy. Only copies held by
                // this repository, or copies that are not federated savepoints, are touched.
                AbstractPluginSavepoint psp = pluginSavepointsMap.get(savepointUuid);

                if (psp == null) {
                    for (Savepoint sp : currentSavepointList) {
                        if (sp.isFederatedRepositorySavepoint() && !br.getId().equals(sp.getActualRepositoryId())) {
                            continue;
                        }
                        // REMOVED copies go into the response list. Other copies not yet NOT_FOUND
                        // are marked NOT_FOUND, except copies in migration state, which are only
                        // warned about.
                        if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing2", sp.getName(), sp.getId(), sp.getUuid());
                            notFoundSavepoints.add(sp);
                        } else {
                            if (!sp.isNotFound()) {
                                if (sp.isMigrationState()) {
                                    alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.migration", sp.getName(), sp.getId(), sp.getUuid());
                                    continue;
                                }
                                alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing", sp.getName(), sp.getId(), sp.getUuid());
                                sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND)
                                        .setChecked(DatetimeUtils.getCurrentDatetime());
                                gr.save(sp);
                            }
                        }
                    }
                    continue;
                }

                // The copy of this savepoint held by the repository being synced, if there is one.
                Savepoint existingSpInCurrentRepo = currentSavepointList.stream()
                        .filter(s -> br.getId().equals(s.getActualRepositoryId()))
                        .findAny()
                        .orElse(null);

                // Sorts the group's own list by actual repository id with nulls last, so its first
                // element is the lowest-id copy; the object's savepoint list keeps its order.
                currentSavepointList.sort(Comparator.comparing(Savepoint::getActualRepositoryId, Comparator.nullsLast(Comparator.naturalOrder())));

                // Committed copies are those not in migration state that have a known repository,
                // and the first of them is the owner. Example: with no copy migrating, ids [7,
                // null, 3] sort to [3, 7, null], the committed ids are 3 and 7, and the minimum is
                // 3.
                List<Savepoint> committedSavepoint = currentSavepointList.stream()
                        .filter(sp -> !sp.isMigrationState() && sp.getActualRepositoryId() != null)
                        .toList();

                // True when no copy has an owner repository but at least one non-migrating copy
                // has no repository id.
                boolean onlyOwnerlessCommitted = committedSavepoint.isEmpty() && currentSavepointList.stream()
                        .anyMatch(sp -> !sp.isMigrationState() && sp.getActualRepositoryId() == null);

                // 0 stands for no committed copy; a repository id above 0 then falls into the
                // greater-than branches.
                long minRepoIdOfBackupObject = !committedSavepoint.isEmpty() ? committedSavepoint.getFirst().getActualRepositoryId() : 0;

                // This repository already has a copy, which is refreshed from the plugin and
                // removed from the map. Its check state is reconciled with ownership unless it is
                // migrating. A repository id below the minimum cannot occur here, because a
                // non-migrating copy of this repository is itself committed.
                if (existingSpInCurrentRepo != null) {
                    boolean currentSpIsDuplicated = existingSpInCurrentRepo.getCheckState().isDuplicatedSavepoint();
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update",
                            existingSpInCurrentRepo.getName(),
                            existingSpInCurrentRepo.getId(),
                            existingSpInCurrentRepo.getUuid());

                    if (existingSpInCurrentRepo.isMigrationState()) {
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.migration", existingSpInCurrentRepo.getName(), existingSpInCurrentRepo.getId(), existingSpInCurrentRepo.getUuid());
                    } else {
                        // If it is the savepoint of original repository, and it is detected as DUPLICATED, we must update it to the correct state (NEUTRAL).
                        if (br.getId() == minRepoIdOfBackupObject) {
                            if (currentSpIsDuplicated) {
                                existingSpInCurrentRepo.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                            }
                        } else if (br.getId() > minRepoIdOfBackupObject) {
                            // If it is a duplicated entry, it must be marked as DUPLICATED, except the ones which have already been updated.
                            if (!currentSpIsDuplicated) {
                                existingSpInCurrentRepo.setCheckState(Savepoint.CHECK_STATE.DUPLICATED)
                                        .setChecked(now);
                            }
                        }
                    }
                    // Runs for migrating copies too, so their data is still refreshed.
                    updateSavepoint(pbo, bo, existingSpInCurrentRepo, psp, disabledConsumed);
                    pluginSavepointsMap.remove(psp.getUuid());
                } else {
                    // This repository has no copy yet. When the federated repository is migrating
                    // the plugin savepoint, or only ownerless copies exist, ownership bookkeeping
                    // is skipped. The plugin savepoint then stays in the map and reaches the
                    // creation loop without a DUPLICATED mark.
                    boolean newSpIsMigratePending = isSavepointMigrationPending(federatedRepository.getUuid(), psp, bo.getHvType(), bo.getSourceType());
                    if (newSpIsMigratePending || onlyOwnerlessCommitted) {
                        continue;
                    }

                    // Example: repository 2 syncs while copies exist in repositories 3 and 7. The
                    // copy in 3 is remembered as the previous primary. Both copies, and every
                    // other non-migrating savepoint held in 3 and 7, end up DUPLICATED. The new
                    // copy for 2 is created in the loop below as the new owner.
                    if (br.getId() < minRepoIdOfBackupObject) {
                        changePrimarySp.put(psp.getUuid(), currentSavepointList.getFirst());

                        currentSavepointList.forEach(sp -> sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED)
                                .setChecked(now));

                        for (Savepoint sp : currentSavepointList) {
                            if (sp.getActualRepositoryId() != null) {
                                duplicatedSpNeedToUpdateChain.put(sp.getActualRepositoryId(), sp.getActualRepositoryId());
                            }
                        }

                    } else {
                        // The current repository is not the owner, so the new savepoint is created as DUPLICATED.
                        duplicatedSpAdd.add(psp.getUuid());

                        // Adding this repository to the set marks its other non-migrating
                        // savepoints in the object DUPLICATED as well. Example: with owner 3,
                        // repository 5 syncing without a copy gets its new copy created
                        // DUPLICATED, along with the rest of its savepoints.
                        duplicatedSpNeedToUpdateChain.put(br.getId(), br.getId());
                    }
                }
            }

            // Update only new savepoints (for already discovered savepoints new have been updated above during the iteration).
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // Each new savepoint is stamped as a copy held by this repository within the
                // federated repository; DUPLICATED ones get their own check time rather than the
                // shared one.
                Savepoint sp = createOrUpdateSavepointOperation.create(bo, psp);
                sp.setFederatedRepositoryId(federatedRepositoryId);
                sp.setActualRepositoryId(br.getId());

                if (duplicatedSpAdd.contains(sp.getUuid())) {
                    sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED).setChecked(DateTime.now());
                }

                // Appended only when no equivalent copy for this repository is already present;
                // otherwise it is only logged.
                if (bo.getSavepoints().stream().noneMatch(s -> CreateOrUpdateSavepointOperation.isSameSavepoint(s, sp, sp.getActualRepositoryId()))) {
                    bo.getSavepoints().add(sp);
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added", sp.getName(), sp.getUuid());
                } else {
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added.other.thread", sp.getName(), sp.getUuid());
                }
            }

            // From here the steps mirror the standalone path, except that the object is saved even
            // with no savepoints and null is never returned.
            BackupRepository.S3_STORAGE_CLASS importedS3StorageClass = findMismatchingS3StorageClass(br, bo);

            updateJobNameAndJobUuidInternal(bo);

            bo.setUpdated(pbo.getLastUpdated());

            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                        .get(bo.getHvType());
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }

            int totalNotFoundSp = (int) bo.getSavepoints().stream()
                    .filter(Savepoint::isNotFound)
                    .count();

            // The consumed size comes from the object's savepoints rather than from the plugin
            // object's size used on the standalone path.
            long totalConsumed = bo.getTotalSavepointConsumedSize();

            bo.getStats()
                    .setNotFound(totalNotFoundSp)
                    .setConsumed(totalConsumed);

            // Applied after both the walk and the creation loop, so copies created in this pass
            // are covered; migrating copies keep their state. The log lists the affected uuids.
            if (!duplicatedSpNeedToUpdateChain.isEmpty()) {
                bo.getSavepoints().stream()
                        .filter(sp -> duplicatedSpNeedToUpdateChain.containsKey(sp.getActualRepositoryId()))
                        .filter(sp -> !sp.isMigrationState())
                        .forEach(sp -> sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED));

                alerter.l7info(CustomOptions.prefixedBy(bo), "services.bo.create.sp.duplicated.add",
                        bo.getSavepoints().stream()
                                .filter(sp -> duplicatedSpNeedToUpdateChain.containsKey(sp.getActualRepositoryId()))
                                .filter(sp -> !sp.isMigrationState())
                                .map(Savepoint::getUuid)
                                .collect(Collectors.joining(", ")));
            }
            // saveAndFlush writes pending changes before the job updates below, and its returned
            // instance replaces bo for the rest of the method and the response.
            bo = gr.saveAndFlush(bo);

            if (!changePrimarySp.isEmpty()) {
                // For each uuid in changePrimarySp, the first savepoint with that uuid whose check
                // state is not a federated-invalid state goes to the job service together with the
                // previous primary. The loop stops once every uuid has been handled.
                for (Savepoint sp : bo.getSavepoints()) {
                    String savepointUuid = sp.getUuid();
                    if (changePrimarySp.containsKey(savepointUuid) && !sp.getCheckState().isFederatedRepositoryInvalidState()) {
                        Savepoint previousSavepoint = changePrimarySp.get(savepointUuid);
                        jobService.updateJobObjectInfoByChangeSavepointToFederatedRepository(bo, previousSavepoint, sp);

                        changePrimarySp.remove(savepointUuid);
                        if (changePrimarySp.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            alerter.l7info(Options.prefixedBy(bo), "services.bo.create.succeeded");
            return new CreateOrUpdateBackupObjectResponse(bo, notFoundSavepoints, importedS3StorageClass);
        } catch (Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbo), "services.bo.create.failed", Utils.getDescription(t));
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Reports the S3 storage class a savepoint was written with when it differs from the
     * repository's configured class. This is checked only while an S3 repository import is
     * pending; otherwise the result is null. The configured class is the desired one, else the
     * current one, else STANDARD. Only savepoints that originated in this repository count, the
     * first mismatch found is returned, and null means none was found.
     */
    private BackupRepository.S3_STORAGE_CLASS findMismatchingS3StorageClass(BackupRepository br, BackupObject bo) {
        if (!BackupRepository.TYPE.AMAZON_S3.equals(br.getTypeDesired()) || !br.isImportPending()) {
            return null;
        }
        BackupRepository.S3_STORAGE_CLASS configured = br.getS3StorageClassDesired() != null ? br.getS3StorageClassDesired()
                : br.getS3StorageClass() != null ? br.getS3StorageClass() : BackupRepository.S3_STORAGE_CLASS.STANDARD;
        for (Savepoint sp : bo.getSavepoints()) {
            if (sp.getMetadata() == null) {
                continue;
            }
            // Parsed with the shared Gson instance, reading only the fields of
            // SavepointStorageClass; a null converted class is skipped.
            SavepointStorageClass metadata = SerializationUtils.getSharedGsonInstance()
                    .fromJson(sp.getMetadata(), SavepointStorageClass.class);
            if (metadata != null && metadata.originatedHere()) {
                BackupRepository.S3_STORAGE_CLASS written = DtoHelperService.convertTo(BackupRepository.S3_STORAGE_CLASS.class, metadata.s3StorageClass);
                if (written != null && written != configured) {
                    return written;
                }
            }
        }
        return null;
    }

    /**
     * Finds the stored object for a uuid: in the federated repository for federated members, and
     * in the given repository otherwise, which covers FI job repositories that are not members.
     */
    private BackupObject getBackupObjectOfTheRepositoryByUuid(BackupRepository br, String boUuid) {
        boolean isFederatedRepositoryMember = br.isFederatedRepositoryMember();

        if (isFederatedRepositoryMember) {
            BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
            return getBoByUuid(federatedRepository, boUuid);
        }
        return getBoByUuid(br, boUuid);
    }

    /**
     * Copies the plugin's view of one savepoint onto a stored one. It sets consumed size,
     * metadata, type, created date, integration statistics and integration-specific fields, then
     * retention, then clears NOT_FOUND. The integration is chosen by the plugin object's
     * hypervisor type.
     */
    private void updateSavepoint(AbstractPluginBackupObject pbo, BackupObject bo, Savepoint sp, AbstractPluginSavepoint psp,
                                 boolean disabledConsumed) {
        // With consumed sizes disabled, the stored consumed size is kept unless the plugin reports
        // a positive one or none is stored yet.
        if (!disabledConsumed || (psp.getConsumedSize() != null && psp.getConsumedSize() > 0) || sp.getConsumed() == null) {
            // Example: with consumed sizes disabled and 500 stored, a plugin size of 0 or null
            // keeps 500; with nothing stored, the plugin value is taken even when it is 0.
            sp.setConsumed(psp.getConsumedSize());
        }
        // Metadata bytes are decoded as UTF-8; missing metadata clears the stored string.
        sp.setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8));
        sp.setType(
                DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType())
        );

        // When both dates exist and their millisecond values differ, the plugin's creation date
        // wins and the mismatch is warned about.
        if (sp.getCreated() != null && psp.getCreated() != null && sp.getCreated().getMillis() != psp.getCreated().getMillis()) {
            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.different.created.date",
                    sp.getUuid(), sp.getCreated(), psp.getCreated());
            sp.setCreated(psp.getCreated());
        }
        CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType();
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                .get(hvType);
        sp.setStatistics(integration.getStatisticsFromJson(psp));
        integration.updateSavepoint(sp, psp);
        // Retention is compared against the repository's clock, not the local one.
        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(bo.getRepository());
        // The retain-until date is taken from the plugin only when the plugin object allows
        // retention updates and the stored lock is unset or already expired at repository time, so
        // an active lock is left as it is.
        boolean isAllowUpdateSavePointRetentionTime = !pbo.isIgnoreUpdateRetentionTime()
                && (sp.getImmutableExpired() == null || sp.isImmutableExpired(repositoryTime.getMillis()));
        if (isAllowUpdateSavePointRetentionTime) {
            sp.setImmutableExpired(psp.getRetainUntilDate());
        }
        // A savepoint reported by the plugin again is no longer NOT_FOUND.
        if (sp.isNotFound()) {
            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update.revert.not.found.state",
                    sp.getName(), sp.getId(), sp.getUuid());
            sp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
        }
    }

    /**
     * Drops plugin savepoints that the volatile object store records as uncommitted for this
     * backup object, so the creation loop skips them. The request targets UNCOMMITTED_SAVEPOINT
     * entries under this object's uuid whose identifiers are the remaining plugin uuids, and the
     * filter closure narrows the list it is given.
     */
    private void checkAndRemoveUncommittedSavePoints(BackupRepository br, BackupObject bo, AbstractPluginBackupObject pbo, Map<String, AbstractPluginSavepoint> pluginSavepointsMap) {
        try {
            List<String> uncommittedSavepointUuids = new ArrayList<>();
            ExecuteParamClosure<List<VolatileObject>> filterClosure = (volatileObjects) -> {
                // Entries without data, or whose data names a different repository id or uuid or a
                // different source type, are dropped from the list and not counted. Matching
                // entries are counted as uncommitted, and among them only obsolete ones stay in
                // the list.
                Iterator<VolatileObject> volatileObjectIterator = volatileObjects.iterator();
                while (volatileObjectIterator.hasNext()) {
                    VolatileObject vo = volatileObjectIterator.next();
                    UncommittedSavepointVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), UncommittedSavepointVolatileObjectInfo.class);
                    if (info == null) {
                        volatileObjectIterator.remove();
                        continue;
                    }
                    BackupRepository voBr = gr.get(BackupRepository.class, info.getStorageId());
                    BackupObject.SOURCE_TYPE sourceType = DtoHelperService.convertTo(BackupObject.SOURCE_TYPE.class, info.getBackupObjectSourceType());

                    // the savepoint is uncommitted only if
                    // 1. it has storage
                    // 2. backup repo is the same id/uuid
                    // 3. the backup source type is same
                    if (voBr == null || !voBr.getId().equals(br.getId()) || !voBr.getUuid().equals(br.getUuid()) || !bo.getSourceType().equals(sourceType)) {
                        volatileObjectIterator.remove();
                        continue;
                    }
                    uncommittedSavepointUuids.add(vo.getObjectId());
                    // keep obsolete volatile objects
                    if (vo.isObsolete()) {
                        continue;
                    }
                    volatileObjectIterator.remove();
                }
            };

            RemoveRequest removeRequest = new RemoveRequest()
                    .setParentType(ResourceConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT)
                    .setParentIdentifier(bo.getUuid())
                    .setObjectTypes(CollectionUtils.arl(new HasTypeId[]{ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT}))
                    .setObjectIdentifiers(pluginSavepointsMap.values().stream()
                            .map(AbstractPluginSavepoint::getUuid)
                            .collect(Collectors.toList()))
                    .setFilterClosure(filterClosure);

            volatileObjectService.removeVolatileObjects(removeRequest);

            // Removing the counted uuids from the caller's map keeps those savepoints from being
            // created.
            if (!uncommittedSavepointUuids.isEmpty()) {
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.uncommitted", String.join(", ", uncommittedSavepointUuids));
                for (String uncommittedSavepoint : uncommittedSavepointUuids) {
                    pluginSavepointsMap.remove(uncommittedSavepoint);
                }
            }

        } catch (Throwable e) {
            // Errors are logged and swallowed. An error before the removal loop leaves the map
            // unchanged, so every remaining plugin savepoint is then created.
            alerter.error(e);
            // ignore the exception
        }
    }

    /**
     * Standalone repositories are set directly. Federated members and FI job repositories attach
     * the object to the federated repository and add themselves to its member list, matched by id
     * so repeated syncs add nothing.
     */
    private void setBackupObjectRepositoryMember(BackupRepository br, BackupObject bo) {
        if (!br.isFederatedRepositoryMember() && !br.isFiJobRepository()) {
            bo.setRepository(br);
            return;
        }

        BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
        bo.setRepository(federatedRepository);

        if (bo.getFederatedRepositoryMembers() == null) {
            bo.setFederatedRepositoryMembers(new ArrayList<>());
        }

        // Add the current repository to the list of repository members if not already present.
        if (bo.getFederatedRepositoryMembers().stream()
                .noneMatch(member -> member.getId().equals(br.getId()))) {
            bo.getFederatedRepositoryMembers().add(br);
        }

    }

    /**
     * Returns true only when the plugin savepoint's metadata, read by the hypervisor integration,
     * names the given storage uuid as the federated repository migrating it. Missing metadata, an
     * EMPTY response or any error give false, and errors are logged.
     */
    public boolean isSavepointMigrationPending(String storageUuid, AbstractPluginSavepoint psp, CommonConstants.HvType hvType, BackupObject.SOURCE_TYPE sourceType) {
        try {
            if (psp.getSourceItemMetadata() == null) {
                return false;
            }
            String metadata = new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8);
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                    .get(hvType);
            GetMetadataInfoResponse response = integration.getMetadataInfo(metadata, sourceType);
            // Compared by identity with the EMPTY constant.
            if (response == GetMetadataInfoResponse.EMPTY) {
                return false;
            }
            return storageUuid.equals(response.getMigratedByFederatedRepositoryUuid());
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Gson target for the savepoint metadata fields that bear on storage class; other JSON members
     * are ignored.
     */
    private static class SavepointStorageClass {
        private PluginConstants.S3_STORAGE_CLASS s3StorageClass;
        private JsonElement copied;
        private JsonElement migratedByFederatedRepositoryUuid;

        /**
         * True when neither copied nor migratedByFederatedRepositoryUuid is present. Example:
         * metadata with a storage class and "copied": true does not count, while metadata with
         * only a storage class does.
         */
        private boolean originatedHere() {
            return isAbsent(copied) && isAbsent(migratedByFederatedRepositoryUuid);
        }

        /**
         * A missing member and an explicit JSON null both count as absent.
         */
        private static boolean isAbsent(JsonElement element) {
            return element == null || element.isJsonNull();
        }
    }
}
