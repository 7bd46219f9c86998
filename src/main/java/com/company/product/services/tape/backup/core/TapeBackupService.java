/*
 * Tracks how backup savepoints are stored on tape cartridges. From that it decides whether a
 * cartridge can be erased or freed, which savepoints form a restorable full-plus-incremental
 * chain, and when savepoints and full backups expire. Nearly every method reloads its entity
 * through the shared resolver before reading lazy collections, and the chain rules rest on
 * isFullySavepoint, which judges a savepoint complete from its tape parts. canEraseCartridge
 * combines overwrite dates, cartridge status, the chain helpers and job dependencies from the job
 * service into one answer. Accounting of new backup objects and savepoints is handed to operation
 * beans, either inline or as queued system tasks, and failures are wrapped in
 * TapeBackupServiceException.
 */
package com.company.product.services.tape.backup.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;
import com.company.product.services.tape.backup.core.call.CheckBrokenChainResponse;
import com.company.product.services.tape.backup.core.dao.TapeBackupDao;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupObjectOperation;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupSavepointOperation;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring singleton that keeps no mutable state of its own; all shared state lives in the injected
 * services and in the persistence layer behind the resolver.
 */
@Service
public class TapeBackupService {

    /**
     * Tape-qualified alerter; the cartridge checks log each decision step through it, prefixed by
     * the cartridge.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    /**
     * Shared resolver for loading, reattaching, counting and saving entities; methods reattach
     * through it before walking lazy associations such as savepoints and tape backups.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private AccountTapeBackupObjectOperation accountTapeBackupObjectOperation;
    @Autowired
    private AccountTapeBackupSavepointOperation accountTapeBackupSavepointOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private TapeBackupDao tapeBackupDao;
    @Autowired
    private JobService jobService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Fails through the validation helpers, first on an invalid id and then when no backup object
     * exists for it, so callers never receive null.
     */
    public BackupObject getExistingBo(Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        BackupObject bo = gr.get(BackupObject.class, id);
        ValidationUtils.assertNotNull(bo, "common.no.item");
        return bo;
    }

    /**
     * Queues the closure as a system-account task whose display name is the localized text for the
     * given key.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * With an async request the operation runs later on the task executor and this returns null at
     * once. The caller then learns the outcome only through request.success or request.failure,
     * and errors inside the task are not rethrown. A sync request returns the operation's
     * response, and any Throwable, including a failure to queue, is wrapped in
     * TapeBackupServiceException.
     */
    public AccountTapeBackupObjectResponse accountBackupObject(final AccountTapeBackupObjectRequest request) throws TapeBackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.tape.task.bo.create.name", factory -> {
                    try {
                        accountTapeBackupObjectOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                return null;
            } else {
                return accountTapeBackupObjectOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Same async and sync split as accountBackupObject, applied to a single savepoint: a null
     * return and callbacks when async, the operation's response when sync.
     */
    public AccountTapeBackupObjectSavepointResponse accountBackupObjectSavepoint(final AccountTapeBackupObjectSavepointRequest request) throws TapeBackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.tape.task.sp.create.name", factory -> {
                    try {
                        accountTapeBackupSavepointOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                return null;
            } else {
                return accountTapeBackupSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Reloads the cartridge and applies the condition to every backup object that has at least one
     * tape backup on it.
     */
    public void updateBackupState(TapeCartridge cartridge, Hierarchical.CONDITION condition) throws TapeBackupServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            backupObjectService.updateState(getListBoByTapeCartridge(cartridge), condition);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Sets the stats' consumed value to the backup object's total tape savepoint consumed size,
     * then saves the stats before the backup object.
     */
    @Transactional(readOnly = false)
    public void updateConsumedSize(BackupObject backupObject) throws TapeBackupServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            final BackupObjectStats backupObjectStats = backupObject.getStats();
            backupObjectStats.setConsumed(backupObject.getTotalTapeSavepointConsumedSize());

            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Decides erase and mark-free together. When contentCreated is given, the cartridge is
     * rejected unless its overwrite date is strictly earlier than that time: an overwrite date at
     * day 10 with content at day 12 passes, but day 12 with day 12 does not. Then cartridges that
     * are neither ONLINE nor OFFLINE, that are protected, or that are read-only or cleaning
     * cartridges are rejected. Only the final else branch can set either flag, and the blocking
     * jobs are returned so the caller can show why.
     */
    @Transactional(readOnly = true)
    public CheckEraseCartridgeResponse canEraseCartridge(@NN TapeCartridge cartridge, @N DateTime contentCreated)
            throws TapeBackupServiceException {
        try {
            cartridge = gr.reattach(cartridge);

            boolean canEraseCartridge = false;
            boolean canMarkAsFreeCartridge = false;
            List<Job> blockingJobs = new ArrayList<>();
            // Null means some complete savepoint on the cartridge never expires, or the cartridge
            // has no complete savepoint; either way it counts as not overwritable when
            // contentCreated is set.
            final DateTime overWritable = getOverWritable(cartridge);
            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking", overWritable, contentCreated);
            if (contentCreated != null && (overWritable == null || overWritable.getMillis() >= contentCreated.getMillis())) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.overwritable.false");
            } else if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE != cartridge.getStatus()
                    && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus()) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.skip", cartridge.getStatus());
            } else if (cartridge.getProtectedDate() != null) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.is.protected", cartridge.getProtectedDate());
            } else if (cartridge.isReadOnlyCartridge()) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.is.readonly");
            } else if (cartridge.isCleaningCartridge()) {
                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.cleaning");
            } else {
                // 1. Collect all backup objects that have at least one backup on the tape cartridge.
                List<BackupObject> tapeBoList = getListBoByTapeCartridge(cartridge);
                List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(cartridge);

                // 2. Check whether a job refers to savepoints in the selected tape cartridge.
                List<String> refSpVidList = new ArrayList<>();

                // First asks for jobs that read the cartridge's savepoints as sources.
                GetDependentJobsResponse response = jobService.getDependentJobs(new GetDependentJobsRequest()
                        .setFilter(Job.FILTER_TYPE.SOURCES)
                        .setItemList(tapeSpList));

                // Only when none of those block are jobs checked against a wider set: for each
                // cartridge savepoint, the complete savepoints from it up to the next full of the
                // same backup object, since later incrementals depend on it.
                if (response.getBlockingJobs().isEmpty()) {
                    List<Savepoint> fullIncList = getChainsFullIncSavepointsAfter(tapeSpList);
                    response = jobService.getDependentJobs(new GetDependentJobsRequest()
                            .setFilter(Job.FILTER_TYPE.SOURCES)
                            .setItemList(fullIncList));
                }

                blockingJobs = new ArrayList<>(response.getBlockingJobs());

                // Any blocking source job leaves both flags false.
                if (!blockingJobs.isEmpty()) {
                    List<String> jobVidList = blockingJobs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                    alerter.l7info(Options.prefixedBy(cartridge),
                            "services.tape.cartridge.erase.checking.has.job.ref.rp.a.source",
                            CollectionUtils.toString(jobVidList),
                            CollectionUtils.toString(refSpVidList));
                } else {
                    // No source job blocks, so target jobs are examined per backup object;
                    // selectedSavepointIds covers every savepoint on this cartridge, whatever its
                    // type.
                    List<String> singleFullVidList = new ArrayList<>();
                    Set<Long> selectedSavepointIds = tapeSpList.stream().map(Savepoint::getId).collect(Collectors.toSet());

                    for (BackupObject bo : tapeBoList) {
                        // Target jobs of the backup object block erasing when the cartridge holds its last full backup.
                        response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.TARGETS));

                        if (!response.getBlockingJobs().isEmpty()) {
                            boolean removesLastFull;
                            // Without contentCreated, the check is whether every usable full of
                            // the backup object is on this cartridge. With contentCreated, it
                            // compares plain counts of full savepoints: a backup object with two
                            // fulls, both on this cartridge, gives 2 == 2 and counts as losing its
                            // last full, while one full elsewhere gives 2 != 1.
                            if (contentCreated == null) {
                                removesLastFull = removesLastUsableFullSavepoint(bo.getSavepoints(), selectedSavepointIds);
                            } else {
                                long countAllFullSp = bo.getSavepoints().stream()
                                        .filter(sp -> sp.getType() == Savepoint.TYPE.FULL).count();
                                // distinct() is needed because getSavepointsByTapeCartridge
                                // returns a savepoint once per tape backup, so a full split into
                                // two parts on this cartridge would otherwise count twice.
                                long countFullSpOnCurrentCartridge = tapeSpList.stream().filter(sp -> bo.getId().equals(sp.getBackupObjectSavepointId())
                                        && sp.getType() == Savepoint.TYPE.FULL).map(Savepoint::getId).distinct().count();

                                removesLastFull = countAllFullSp > 0          // all full > 0
                                        && countAllFullSp == countFullSpOnCurrentCartridge;   // all full == full on current cartridge
                            }
                            if (removesLastFull) {
                                singleFullVidList.add(InventoryTypeService.toVid(bo));
                                // A job that targets several affected backup objects is added once
                                // per backup object.
                                blockingJobs.addAll(response.getBlockingJobs());
                            }
                        }
                    }

                    if (!singleFullVidList.isEmpty()) {
                        List<String> jobVidList = blockingJobs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                        alerter.l7info(Options.prefixedBy(cartridge),
                                "services.tape.cartridge.erase.checking.has.job.ref.last.single.full.rp",
                                CollectionUtils.toString(jobVidList), CollectionUtils.toString(singleFullVidList));

                        // Losing a last full still lets an unconditional check mark the cartridge
                        // free, and erase it when online; with contentCreated both flags stay
                        // false.
                        if (contentCreated == null) {
                            canMarkAsFreeCartridge = true;
                            if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
                                alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.offline");
                            } else {
                                canEraseCartridge = true;
                            }
                        }
                    } else {
                        // No dependency blocks, so the cartridge may be marked free; erasing also
                        // needs it to be online, since OFFLINE is the only other status that
                        // reaches here.
                        canMarkAsFreeCartridge = true;

                        if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
                            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.offline");
                        } else {
                            canEraseCartridge = true;
                        }
                    }
                }
            }

            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.erase.checking.finished", canEraseCartridge);
            return new CheckEraseCartridgeResponse(canEraseCartridge, canMarkAsFreeCartridge, blockingJobs);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the target jobs of backup objects whose last usable full savepoint lies on the given
     * cartridges. The result is empty when there are no cartridges, no full savepoints on them, or
     * no affected backup object.
     */
    @Transactional(readOnly = true)
    public List<Job> getTargetJobsAffectedByRemovingCartridges(Collection<TapeCartridge> cartridges) throws TapeBackupServiceException {
        try {
            if (cartridges == null || cartridges.isEmpty()) {
                return Collections.emptyList();
            }

            Set<Long> backupObjectIds = new LinkedHashSet<>();
            Set<Long> selectedFullSavepointIds = new HashSet<>();
            List<TapeBackup> selectedTapeBackups = getListTapeBackupByTapeCartridges(cartridges.toArray(new TapeCartridge[0]));
            for (TapeBackup tapeBackup : selectedTapeBackups) {
                Savepoint savepoint = tapeBackup.getSavepoint();
                // Only full savepoints that belong to a backup object matter; incrementals and
                // savepoints without a backup object cannot remove a chain's root.
                if (savepoint.getBackupObjectSavepointId() == null || savepoint.getType() != Savepoint.TYPE.FULL) {
                    continue;
                }
                backupObjectIds.add(savepoint.getBackupObjectSavepointId());
                selectedFullSavepointIds.add(savepoint.getId());
            }

            if (backupObjectIds.isEmpty()) {
                return Collections.emptyList();
            }
            // Loads every full savepoint of the touched backup objects, including those on other
            // cartridges, so each object's fulls can be compared against the selected ones.
            List<Savepoint> fullSavepoints = gr.getMultipleByAttribute(Savepoint.class, null,
                    "backupObjectSavepointId", backupObjectIds,
                    "type", Savepoint.TYPE.FULL);
            Map<Long, List<Savepoint>> fullSavepointsByBackupObject = fullSavepoints.stream().collect(Collectors.groupingBy(Savepoint::getBackupObjectSavepointId));
            List<String> affectedBackupObjectVids = new ArrayList<>();
            for (Map.Entry<Long, List<Savepoint>> entry : fullSavepointsByBackupObject.entrySet()) {
                if (removesLastUsableFullSavepoint(entry.getValue(), selectedFullSavepointIds)) {
                    affectedBackupObjectVids.add(InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, entry.getKey()));
                }
            }

            if (affectedBackupObjectVids.isEmpty()) {
                return Collections.emptyList();
            }

            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(affectedBackupObjectVids, Job.FILTER_TYPE.TARGETS));
            return response.getBlockingJobs();
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * True only when at least one selected full is usable and no unselected full is usable. A full
     * is usable when it is accessible, complete by isFullySavepoint, and none of its tape parts is
     * corrupted or inaccessible; unusable fulls are ignored. Example: a usable selected A with a
     * corrupted unselected B gives true, while a usable selected A with a usable unselected C
     * gives false as soon as C is reached.
     */
    private boolean removesLastUsableFullSavepoint(Collection<Savepoint> savepoints, Set<Long> selectedSavepointIds) throws TapeBackupServiceException {
        boolean removesUsableFull = false;
        for (Savepoint savepoint : savepoints) {
            if (savepoint.getType() != Savepoint.TYPE.FULL) {
                continue;
            }
            boolean selected = selectedSavepointIds.contains(savepoint.getId());
            // Once a selected usable full has been found, further selected fulls cannot change the
            // result, so their costlier completeness check is skipped; unselected fulls must still
            // be checked.
            if (selected && removesUsableFull) {
                continue;
            }
            if (!savepoint.isAccessible() || !isFullySavepoint(savepoint)
                    || !savepoint.getTapeBackups().stream().noneMatch(part -> part.isCorrupted() || part.isInaccessible())) {
                continue;
            }
            if (!selected) {
                return false;
            }
            removesUsableFull = true;
        }
        return removesUsableFull;
    }

    /**
     * Returns true only when every savepoint on the cartridge is incomplete and at least one job
     * targets a backup object on it; the check result and the job vids are logged either way.
     */
    @Transactional(readOnly = true)
    public boolean canEraseFullCartridgeContainOnlyIncompleteSavepoint(TapeCartridge cartridge)
            throws TapeBackupServiceException, JobServiceException {
        boolean incompleteSavepoint = containOnlyIncompleteBackup(cartridge);
        List<String> listJobVid = new ArrayList<>(0);
        if (incompleteSavepoint) {
            List<BackupObject> backupObjects = getListBoByTapeCartridge(cartridge);
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(InventoryTypeService.toVid(backupObjects), Job.FILTER_TYPE.TARGETS));
            listJobVid = response.getBlockingJobs().stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
        }
        alerter.l7info(Options.prefixedBy(cartridge),
                "services.tape.cartridge.incomplete.backups.erase.checking", incompleteSavepoint,
                CollectionUtils.toString(listJobVid),
                cartridge);
        return incompleteSavepoint && !listJobVid.isEmpty();
    }

    /**
     * True when no savepoint on the cartridge is complete, which includes a cartridge with no
     * savepoints at all. The checked exception is tunnelled through a RuntimeException because
     * stream lambdas cannot throw it, and the outer catch wraps it again.
     */
    @Transactional(readOnly = true)
    public boolean containOnlyIncompleteBackup(TapeCartridge cartridge) throws TapeBackupServiceException {
        try {
            List<Savepoint> savepoints = getSavepointsByTapeCartridge(cartridge);
            return savepoints.stream().noneMatch(savepoint -> {
                try {
                    return isFullySavepoint(savepoint);
                } catch (TapeBackupServiceException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Sorts the given list in place by creation time, then requires each savepoint to be complete
     * and each previous uuid to equal the uuid of the savepoint before it. With checkFull the
     * oldest savepoint must also be a full, so the list must not be empty then; with checkFull
     * off, an empty list is reported as not broken. The reason is the localized text of the first
     * failure, or empty.
     */
    public CheckBrokenChainResponse isBrokenChain(List<Savepoint> savepoints, boolean checkFull)
            throws TapeBackupServiceException {
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        boolean isBroken = false;
        String preSpUuid = null;
        String reason = "";
        if (!checkFull || Savepoint.TYPE.FULL == savepoints.get(0).getType()) {
            for (Savepoint sp : savepoints) {
                if (!isFullySavepoint(sp)) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.sp.partials.invalid", sp.toShortString());
                    break;
                }
                if (preSpUuid != null && !preSpUuid.equals(sp.getPreviousUuid())) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.pre.sp.invalid", sp.toShortString(), preSpUuid);
                    break;
                }
                preSpUuid = sp.getUuid();
            }
        } else {
            isBroken = true;
            reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.first.sp.invalid");
        }
        return new CheckBrokenChainResponse(isBroken, reason);
    }

    /**
     * Gathers the distinct backup object ids from every tape backup on the given cartridges and
     * loads those objects; a savepoint with no backup object contributes a null id here.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getListBoByTapeCartridge(TapeCartridge... cartridges) {
        List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(cartridges);
        Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId()).collect(Collectors.toSet());
        return gr.get(BackupObject.class, boIds);
    }

    @Transactional(readOnly = true)
    public TapeBackupDao.ItemCountOnCartridge getItemCountOnCartridge(TapeCartridge cartridge) {
        return tapeBackupDao.getItemCountOnCartridge(cartridge.getId());
    }

    /**
     * Like getListBoByTapeCartridge, but drops null ids and returns inventory vids instead of
     * loading entities.
     */
    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeCartridge(TapeCartridge... cartridges) {
        List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(cartridges);
        Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId()).collect(Collectors.toSet());
        return boIds.stream().filter(Objects::nonNull).map(id -> InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, id)).collect(Collectors.toList());
    }

    /**
     * Orders the parts of a savepoint spread over several cartridges. A fully part comes first,
     * followed by the other parts only when strictChain is off. Otherwise the chain is rebuilt
     * backward from the last partial by matching each cartridge's previous uuid to the cartridge
     * uuid of another part. Matched parts are removed from the savepoint's list, so what remains
     * are the unplaced ones. A single part is returned as is, and if the first loop finds neither
     * kind the list comes back unchanged.
     */
    @Transactional(readOnly = true)
    public List<TapeBackup> getSortedTapeBackupWithChain(Savepoint savepoint, boolean reverse, boolean strictChain) {
        savepoint = gr.reattach(savepoint);
        List<TapeBackup> tapeBackups = savepoint.getTapeBackups();
        List<TapeBackup> sortedTapeBackups = new ArrayList<>(tapeBackups.size());
        if (tapeBackups.size() == 1) {
            return tapeBackups;
        }

        TapeBackup fullySp = null;
        TapeBackup lastPartial = null;

        // The loop stops at whichever of a fully part or a last partial appears first in the list.
        Iterator<TapeBackup> iterator = tapeBackups.iterator(); // must use iterator to use iterator.remove().
        while (iterator.hasNext()) {
            TapeBackup tapeBackup = iterator.next();
            if (tapeBackup.isFullyPart()) {
                fullySp = tapeBackup;
                iterator.remove();
                break;
            } else if (tapeBackup.isLastPartial()) {
                lastPartial = tapeBackup;
                iterator.remove();
                break;
            }
        }

        if (fullySp != null) {
            sortedTapeBackups.add(fullySp);
            if (!strictChain) {
                sortedTapeBackups.addAll(tapeBackups);
            }
            return sortedTapeBackups;
        } else if (lastPartial != null) {
            // Taken after the removal, so count equals the original number of parts; reaching it
            // means every part was linked into the chain.
            int count = tapeBackups.size() + 1;
            sortedTapeBackups.add(lastPartial);
            // Search backward from last partial.
            while (!tapeBackups.isEmpty()) {
                TapeBackup prevTapeBackup = null;
                Iterator<TapeBackup> iterator1 = tapeBackups.iterator();
                while (iterator1.hasNext()) {
                    TapeBackup tb = iterator1.next();
                    if (tb.getTapeCartridge().getUuid().equals(lastPartial.getTapeCartridge().getPreviousUuid())) {
                        prevTapeBackup = tb;
                        sortedTapeBackups.add(prevTapeBackup);
                        lastPartial = prevTapeBackup;
                        iterator1.remove();
                        break;
                    }
                }
                // If there is no previous backup in the list.
                if (prevTapeBackup == null) {
                    break;
                }
            }
            // A complete chain is built last-to-first, so reverse turns it into first-to-last
            // order. An incomplete chain is never reversed, and with strictChain it leaves out the
            // unlinked parts.
            if (sortedTapeBackups.size() == count) {
                if (reverse) {
                    Collections.reverse(sortedTapeBackups);
                }
            } else {
                if (!strictChain) {
                    sortedTapeBackups.addAll(tapeBackups);
                }
            }
            return sortedTapeBackups;
        }
        return tapeBackups;
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackupByTapeCartridges(final TapeCartridge... cartridges) {
        return gr.getMultipleByAttribute(TapeBackup.class, null,
                "tapeCartridge", cartridges);
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackup(TapeCartridge cartridge, Savepoint savepoint) {
        return gr.getMultipleByAttribute(TapeBackup.class, null,
                "tapeCartridge", cartridge,
                "savepoint", savepoint);
    }

    /**
     * Loads the cartridge's tape backups with their savepoints joined, and keeps those whose
     * savepoint belongs to a backup object; a savepoint split over several parts on the same
     * cartridge appears once per part.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getSavepointsByTapeCartridge(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class,
                    Restriction.withAlias("savepoint"),
                    new Object[]{"tapeCartridge", tapeCartridge});
            return tapeBackups.stream()
                    .filter(t -> t.getSavepoint().getBackupObjectSavepointId() != null)
                    .map(TapeBackup::getSavepoint)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countTapeBackup(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(TapeBackup.class, null,
                    new Object[]{"tapeCartridge", tapeCartridge});
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Keeps the backup object's savepoints in their stored order, filtered to those that
     * isFullySavepoint reports complete.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getCompletedSavepoints(BackupObject bo) throws TapeBackupServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> completedSavepoints = new ArrayList<>(bo.getSavepoints().size());
            for (Savepoint sp : bo.getSavepoints()) {
                if (isFullySavepoint(sp)) {
                    completedSavepoints.add(sp);
                }
            }
            return completedSavepoints;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Builds the chain a restore of this savepoint needs, and a full is its own chain. Otherwise
     * the backup object's list is walked from its end, skipping savepoints created after the
     * target; complete ones are collected, and the walk stops at the first full reached, which is
     * added only when complete. Example: a stored list F1, I1, I2, I3 with target I2 yields F1,
     * I1, I2. The result is sorted by creation time.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepoints(Savepoint savepoint) throws TapeBackupServiceException {
        try {
            savepoint = gr.reattach(savepoint);
            if (savepoint.getType() == Savepoint.TYPE.FULL) {
                List<Savepoint> chainFullInc = new ArrayList<>(1);
                chainFullInc.add(savepoint);
                return chainFullInc;
            }

            BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            List<Savepoint> savepoints = bo.getSavepoints();
            if (savepoints == null || savepoints.isEmpty()) {
                return Collections.emptyList();
            }
            List<Savepoint> chainFullInc = new ArrayList<>(5);
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint sp = savepoints.get(i);
                if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis()) {
                    if (isFullySavepoint(sp)) {
                        chainFullInc.add(sp);
                    }
                    if (Savepoint.TYPE.FULL == sp.getType()) {
                        break;
                    }
                }
            }
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the whole chain that contains the savepoint: the latest full at or before it, added
     * whether complete or not, plus every complete savepoint after that full up to the next full.
     * Example: F1, I1, I2, F2 with target I1 gives F1, I1, I2. The result is empty when no full
     * precedes the savepoint, and the backup object's list is sorted in place.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(Savepoint savepoint) throws TapeBackupServiceException {
        try {
            List<Savepoint> chainFullInc = new ArrayList<>(1);
            BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            List<Savepoint> savepoints = bo.getSavepoints();
            savepoints.sort(Comparator.comparing(Savepoint::getCreated));
            Savepoint firstFullSp = null;
            if (Savepoint.TYPE.FULL != savepoint.getType()) {
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    Savepoint sp = savepoints.get(i);
                    if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis()) {
                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            firstFullSp = sp;
                            chainFullInc.add(firstFullSp);
                            break;
                        }
                    }
                }
            } else {
                firstFullSp = savepoint;
                chainFullInc.add(firstFullSp);
            }

            if (firstFullSp == null) {
                return Collections.emptyList();
            }
            for (Savepoint sp : savepoints) {
                if (sp.getCreated().getMillis() <= firstFullSp.getCreated().getMillis()) {
                    continue;
                }
                if (Savepoint.TYPE.FULL == sp.getType()) {
                    break;
                }
                if (isFullySavepoint(sp)) {
                    chainFullInc.add(sp);
                }
            }
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the pair (inaccessible, corrupted), and the part's own flags win. Otherwise the
     * savepoint is inaccessible when it is not found, or when its incremental predecessor's uuid
     * is in inaccessibleSavepointUuids. It is corrupted when it is flagged, when the predecessor
     * uuid matches no savepoint, or when that uuid is in corruptedSavepointUuids. Because the
     * checks form one else-if chain, at most one of the two becomes true when the part's own flags
     * are both false.
     */
    public Pair<Boolean, Boolean> isInaccessibleOrCorruptedSavepoint(final TapeBackup tapeBackup, final Set<String> inaccessibleSavepointUuids, final Set<String> corruptedSavepointUuids) throws TapeBackupServiceException {
        try {
            boolean isInaccessibleSavepoint = tapeBackup.isInaccessible();
            boolean corruptedSp = tapeBackup.isCorrupted();
            if (corruptedSp || isInaccessibleSavepoint) {
                return new ImmutablePair<>(isInaccessibleSavepoint, corruptedSp);
            }
            Savepoint sp = tapeBackup.getSavepoint();

            boolean isIncremental = sp.getType().equals(Savepoint.TYPE.INCREMENTAL);
            if (sp.isNotFound()) {
                isInaccessibleSavepoint = true;
            } else if (isIncremental && sp.getPreviousUuid() != null &&
                    inaccessibleSavepointUuids.contains(sp.getPreviousUuid())) {
                isInaccessibleSavepoint = true;
            } else if (sp.isCorrupted()) {
                corruptedSp = true;
            } else if (isIncremental && sp.getPreviousUuid() != null) {
                Savepoint preSavepoint = gr.getSingleByAttribute(Savepoint.class, null, "uuid", sp.getPreviousUuid());
                if (preSavepoint == null) {
                    corruptedSp = true;
                } else {
                    if (corruptedSavepointUuids.contains(sp.getPreviousUuid())) {
                        corruptedSp = true;
                    }
                }
            }
            return new ImmutablePair<>(isInaccessibleSavepoint, corruptedSp);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Single-savepoint form of the chain-after walk; the savepoint is reattached first.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepointsAfter(Savepoint savepoint) throws TapeBackupServiceException {
        try {
            return getChainsFullIncSavepointsAfter(Collections.singletonList(gr.reattach(savepoint)));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * For each backup object, walks its savepoints in stored order. A full ends any running chain,
     * and a selected id starts one, so a selected full is itself included; complete savepoints are
     * collected while a chain runs. Example: F1, I1 selected, I2, F2, I3 gives I1 and I2 when both
     * are complete. Backup objects without savepoints contribute nothing.
     */
    private List<Savepoint> getChainsFullIncSavepointsAfter(List<Savepoint> selectedSavepoints) throws TapeBackupServiceException {
        // Group selected savepoint ids by backup object.
        Map<Long, Set<Long>> selectedIdsByBo = new LinkedHashMap<>();
        for (Savepoint savepoint : selectedSavepoints) {
            selectedIdsByBo.computeIfAbsent(savepoint.getBackupObjectSavepointId(), key -> new HashSet<>()).add(savepoint.getId());
        }

        List<Savepoint> dependentSavepoints = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : selectedIdsByBo.entrySet()) {
            BackupObject bo = gr.get(BackupObject.class, entry.getKey());
            List<Savepoint> savepoints = bo.getSavepoints();
            if (CollectionUtils.isNullOrEmpty(savepoints)) {
                continue;
            }

            // Collect complete savepoints from each selected one up to the next full backup.
            boolean selectedChain = false;
            for (Savepoint savepoint : savepoints) {
                if (savepoint.getType() == Savepoint.TYPE.FULL) {
                    selectedChain = false;
                }

                if (entry.getValue().contains(savepoint.getId())) {
                    selectedChain = true;
                }

                if (selectedChain && isFullySavepoint(savepoint)) {
                    dependentSavepoints.add(savepoint);
                }
            }
        }

        return dependentSavepoints;
    }

    /**
     * Concatenates the full chain of every savepoint on the cartridge, so savepoints that share a
     * chain make that chain appear more than once.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(TapeCartridge cartridge) throws TapeBackupServiceException {
        List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(cartridge);
        List<Savepoint> savepoints = new ArrayList<>();
        for (Savepoint savepoint : tapeSpList) savepoints.addAll(getAllChainFullIncSavepoints(savepoint));
        return savepoints;
    }

    /**
     * Collects the creation times of every savepoint in the chains of the given savepoints; the
     * set removes repeats.
     */
    @Transactional(readOnly = true)
    public Set<DateTime> getSetChainFullIncDateTime(List<Savepoint> savepoints) throws TapeBackupServiceException {
        try {
            Set<DateTime> spSet = new HashSet<>();
            for (Savepoint savepoint : savepoints) {
                spSet.addAll(getAllChainFullIncSavepoints(savepoint).stream().map(Savepoint::getCreated).collect(Collectors.toList()));
            }
            return spSet;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the chain before this savepoint, dropping any entry created in the same millisecond
     * as the savepoint itself.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getParentSavepoints(Savepoint incrementalSp) throws TapeBackupServiceException {
        try {
            return getChainFullIncSavepoints(incrementalSp).stream().filter(sp -> incrementalSp.getCreated().getMillis() != sp.getCreated().getMillis()).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    public int getSavepointCount(Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(Savepoint.class, null, new Object[]{"backupObjectSavepointId", backupObjectIds});
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Sorted by creation time descending and limited to one row, so this gives the newest creation
     * time across the given backup objects, or null when they have no savepoints.
     */
    @Transactional(readOnly = true)
    public DateTime getLatestSavepoint(Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, Restriction.desc("created").max(1),
                    new Object[]{"backupObjectSavepointId", backupObjectIds});
            return savepoints.isEmpty() ? null : savepoints.get(0).getCreated();
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Among the complete savepoints on the cartridge, returns the latest expiration date:
     * expirations at day 5 and day 9 give day 9. A savepoint that never expires makes the answer
     * null, and so does a cartridge with no complete savepoint.
     */
    @Transactional(readOnly = true)
    public DateTime getOverWritable(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            List<Savepoint> savepoints = getSavepointsByTapeCartridge(tapeCartridge).stream()
                    .filter(savepoint -> {
                        try {
                            return isFullySavepoint(savepoint);
                        } catch (TapeBackupServiceException e) {
                            throw new RuntimeException(e);
                        }
                    }).collect(Collectors.toList());
            boolean canNotOverWritable = savepoints.stream().anyMatch(sp -> sp.getExpirationDate() == null);
            if (canNotOverWritable) {
                return null;
            }
            Savepoint sp = savepoints.stream().max(Comparator.comparing(Savepoint::getExpirationDate)).orElse(null);
            return sp != null ? sp.getExpirationDate() : null;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Collects backup object vids across all cartridges attached to the device.
     */
    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeDevice(TapeDevice tapeDevice) throws TapeBackupServiceException {
        try {
            List<TapeCartridge> tapeCartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, new Object[]{"device", tapeDevice});
            return getListBoVidsByTapeCartridge(tapeCartridges.toArray(new TapeCartridge[0]));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * With keepForever, every savepoint of the backup object loses its expiration and becomes
     * KEEP_FOREVER. Otherwise, listed savepoints that still exist are expired at expiredDate,
     * expiredMap assigns dates by creation time, and neverExpiredList clears dates except on
     * savepoints just expired. Each full then gets a date derived from its chain. Cartridge
     * overwrite dates are refreshed only after the transaction commits, so a rollback leaves them
     * untouched.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateExpiredDate(BackupObject targetBo, DateTime expiredDate, List<Savepoint> savepointsToRemove,
                                  Map<DateTime, DateTime> expiredMap, Set<DateTime> neverExpiredList, boolean keepForever)
            throws TapeBackupServiceException {
        try {
            if (targetBo == null) return;
            BackupObject bo = gr.reattach(targetBo);

            if (keepForever) {
                List<Savepoint> savepoints = bo.getSavepoints();
                for (Savepoint sp : savepoints) {
                    sp.setExpirationDate(null);
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                }
                gr.save(savepoints);
                bo = gr.reattach(targetBo);
            } else {
                // mark the savepoints to remove as expired at the given date
                Set<DateTime> savepointsToRemoveDate = new HashSet<>(savepointsToRemove.size());
                if (!savepointsToRemove.isEmpty()) {
                    List<Savepoint> expiredToday = new ArrayList<>();
                    savepointsToRemove.forEach(sp1 -> {
                        if (gr.exists(Savepoint.class, sp1.getId())) {
                            Savepoint localSp = gr.reattach(sp1);
                            // A savepoint already expired at expiredDate keeps its earlier date
                            // and is not recorded, so neverExpiredList may still clear its date
                            // later; it is saved either way.
                            if (!localSp.isExpiredSp(expiredDate.getMillis())) {
                                localSp.setExpirationDate(expiredDate);
                                savepointsToRemoveDate.add(localSp.getCreated());
                            }
                            expiredToday.add(localSp);
                        }
                    });

                    gr.save(expiredToday);
                    // Reloaded so the following loop sees the expiration dates just saved.
                    bo = gr.reattach(targetBo);
                }

                List<Savepoint> savepoints = bo.getSavepoints();
                List<Savepoint> futureExpiredSavepoints = new ArrayList<>(0);
                List<Savepoint> neverExpiredSavepoints = new ArrayList<>(0);

                for (Savepoint sp : savepoints) {
                    if (expiredMap.containsKey(sp.getCreated())) {
                        sp.setExpirationDate(expiredMap.get(sp.getCreated()));
                        futureExpiredSavepoints.add(sp);
                    } else if (neverExpiredList.contains(sp.getCreated()) && !savepointsToRemoveDate.contains(sp.getCreated())) {
                        sp.setExpirationDate(null);
                        neverExpiredSavepoints.add(sp);
                    }
                }

                if (!futureExpiredSavepoints.isEmpty()) {
                    gr.save(futureExpiredSavepoints);
                }
                if (!neverExpiredSavepoints.isEmpty()) {
                    gr.save(neverExpiredSavepoints);
                }

                // Evaluated on the list loaded before the last reattach; any KEEP_FOREVER
                // savepoint makes every full of this backup object KEEP_FOREVER too.
                boolean hasKeepForever = savepoints.stream()
                        .anyMatch(sp -> sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER);

                bo = gr.reattach(targetBo);
                savepoints = bo.getSavepoints();
                if (!savepoints.isEmpty()) {
                    // refresh expire date for full backup
                    List<Savepoint> acsSpList = savepoints.stream()
                            .sorted(Comparator.comparing(Savepoint::getCreated))
                            .collect(Collectors.toList());

                    List<Savepoint> expiredFullSavepoints = new ArrayList<>(0);
                    // Fulls are handled in ascending creation order, and each one's date comes
                    // from the savepoints after it up to the next full.
                    for (Savepoint sp : acsSpList) {
                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            if (hasKeepForever) {
                                sp.setExpirationDate(null);
                                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                            } else {
                                sp.setExpirationDate(getExpiredDateForFullBackupInChain(sp, acsSpList));
                            }
                            expiredFullSavepoints.add(sp);
                        }
                    }
                    gr.save(expiredFullSavepoints);
                }
            }

            long backupObjectId = bo.getId();
            // Registered on the current transaction, so it needs the active transaction that
            // @Transactional provides; only the backup object id is captured for use after commit.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    try {
                        tapeCartridgeService.updateOverWritableByBoIdInNew(backupObjectId);
                    } catch (TapeCartridgeServiceException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Corruption is checked before accessibility. Null means neither check found a problem, and it
     * is also the result for a backup object that has a repository.
     */
    public String getBrokenSavepointReason(BackupObject bo) throws TapeBackupServiceException {
        String reasonText = null;
        reasonText = getFirstCorruptedSavepointReason(bo);
        if (reasonText == null) {
            reasonText = getInaccessibleSavepointReason(bo);
        }
        return reasonText;
    }

    /**
     * Walks the savepoints oldest first, sorting the backup object's list in place, and returns
     * the first problem found. That is a corrupted savepoint or part, an incomplete savepoint, or
     * an incremental whose previous uuid does not match the savepoint before it.
     */
    private String getFirstCorruptedSavepointReason(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null) return null;

        List<Savepoint> savepoints = bo.getSavepoints();
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        String preSpUuid = null;
        for (Savepoint sp : savepoints) {
            if (sp.isCorrupted() || sp.getTapeBackups().stream().anyMatch(TapeBackup::isCorrupted)) {
                return Lang.get("services.tape.bo.has.corrupted.sp.reason");
            }
            if (!isFullySavepoint(sp)) {
                return Lang.get("services.tape.bo.has.corrupted.reason.sp.not.fullySavepoint");
            }
            if (sp.getType() == Savepoint.TYPE.INCREMENTAL && preSpUuid != null) {
                if (!preSpUuid.equals(sp.getPreviousUuid())) {
                    return Lang.get("services.tape.bo.has.corrupted.reason.sp.previous.sp");
                }
            }
            preSpUuid = sp.getUuid();
        }
        return null;
    }

    /**
     * Checks savepoints in stored order for an inaccessible savepoint, an inaccessible part, or a
     * part on an inaccessible cartridge, and reports the first match.
     */
    private String getInaccessibleSavepointReason(BackupObject bo) {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null) return null;

        for (Savepoint sp : bo.getSavepoints()) {
            if (!sp.isAccessible()) {
                return Lang.get("services.tape.bo.has.not.accessible.sp.reason");
            } else if (sp.getTapeBackups().stream().anyMatch(TapeBackup::isInaccessible)) {
                return Lang.get("services.tape.bo.has.not.accessible.sp.reason.part.not.found");
            } else if (sp.getTapeBackups().stream().anyMatch(tb -> !tb.getTapeCartridge().isAccessible())) {
                return Lang.get("services.tape.bo.has.not.accessible.sp.reason.inaccessible.cartridge");
            }
        }
        return null;
    }

    /**
     * A backup object with a repository always counts as complete; otherwise at least one full
     * must be complete.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean hasCompleteSavepoint(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null) {
            return true;
        }
        return bo.getSavepoints().stream().anyMatch(sp -> {
            try {
                return sp.getType() == Savepoint.TYPE.FULL && isFullySavepoint(sp);
            } catch (TapeBackupServiceException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The chain is the root full plus the savepoints after it up to the next full, so the caller
     * must pass the list sorted by creation time. If the chain's last savepoint never expires, the
     * full never expires. Otherwise the full takes the latest expiration in its chain: F at day
     * 10, I1 at day 30 and I2 at day 20 give day 30.
     */
    private DateTime getExpiredDateForFullBackupInChain(Savepoint rootFullSp, List<Savepoint> savepoints) {
        List<Savepoint> fullChainSavepoints = new ArrayList<>();
        fullChainSavepoints.add(rootFullSp);
        for (Savepoint sp : savepoints) {
            if (sp.getCreated().getMillis() <= rootFullSp.getCreated().getMillis()) continue;

            if (Savepoint.TYPE.FULL == sp.getType()) break;
            fullChainSavepoints.add(sp);
        }
        // must based last incremental to determine expired date of full savepoint.
        if (fullChainSavepoints.get(fullChainSavepoints.size() - 1).getExpirationDate() == null) {
            return null;
        }
        Savepoint longest = fullChainSavepoints.stream()
                .filter(sp -> sp.getExpirationDate() != null)
                .max(Comparator.comparing(Savepoint::getExpirationDate)).orElse(null);
        if (longest != null) {
            return longest.getExpirationDate();
        }
        return null;
    }

    /**
     * Within one write unit, sets the given check state on every tape backup of the cartridge and
     * saves each one.
     */
    public void updateTapeBackupStateInTapeCartridge(TapeCartridge cartridge, Savepoint.CHECK_STATE state) throws TapeBackupServiceException {
        try {
            gr.write(() -> {
                TapeCartridge tapeCartridge = gr.reattach(cartridge);
                List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class,
                        Restriction.withAlias("savepoint"),
                        new Object[]{"tapeCartridge", tapeCartridge});
                for (TapeBackup tb : tapeBackups) {
                    tb = gr.reattach(tb);
                    tb.setCheckState(state);
                    gr.save(tb);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * True when there is no complete full and every savepoint has UNKNOWN type. An object with a
     * repository gives false, and one with no savepoints and no repository gives true.
     */
    @Transactional(readOnly = true)
    public boolean containOnlyUnknownSavepoint(BackupObject bo) throws TapeBackupServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> savepoints = bo.getSavepoints();
            return !hasCompleteSavepoint(bo) && savepoints.stream().allMatch(s -> s.getType().equals(Savepoint.TYPE.UNKNOWN));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * A part counts as first when its cartridge has an empty previous uuid; otherwise it counts as
     * first when that cartridge holds more than one tape backup.
     */
    public boolean isFirstTapeBackup(final TapeBackup tapeBackup) throws TapeBackupServiceException {
        try {
            return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    TapeBackup localTapeBackup = gr.reattach(tapeBackup);
                    // first part cartridge is marked by empty previous uuid
                    boolean isFirstPart = StringUtils.isEmpty(localTapeBackup.getTapeCartridge().getPreviousUuid());
                    if (!isFirstPart) {
                        isFirstPart = countTapeBackup(localTapeBackup.getTapeCartridge()) > 1;
                    }
                    return (T) Boolean.valueOf(isFirstPart);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * A savepoint is complete when it is not of UNKNOWN type, has at least one tape part, and
     * meets one of three cases. It has a fully part, or it has a single linked part that is a
     * fully part, or it has several linked parts that start with a first part and end with a last
     * partial. This runs in a read unit so the lazy parts can be loaded.
     */
    @SuppressWarnings("unchecked")
    public boolean isFullySavepoint(final Savepoint savepoint) throws TapeBackupServiceException {
        try {
            return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Savepoint localSp = gr.reattach(savepoint);
                    boolean isFully;
                    if (Savepoint.TYPE.UNKNOWN == localSp.getType() ||
                            localSp.getTapeBackups() == null ||
                            localSp.getTapeBackups().isEmpty()) {
                        isFully = false;
                    } else if (localSp.getFullyTapeBackup() != null) {
                        isFully = true;
                    } else {
                        LinkedList<TapeBackup> linkedList = localSp.getLinkedTapeBackups();
                        if (linkedList == null || linkedList.isEmpty()) {
                            isFully = false;
                        } else if (linkedList.size() == 1) {
                            isFully = linkedList.getFirst().isFullyPart();
                        } else {
                            isFully = isFirstTapeBackup(linkedList.getFirst()) && linkedList.getLast().isLastPartial();
                        }
                    }
                    return (T) Boolean.valueOf(isFully);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns a one-element list holding the name of the first part of the first savepoint. It
     * returns an empty list when there are no savepoints or anything fails, and failures are only
     * logged.
     */
    @SuppressWarnings("unchecked")
    public List<String> getStorageNames(final BackupObject bo) {
        try {
            final List<Savepoint> savepoints = bo.getSavepoints();
            if (CollectionUtils.isNotNullAndNotEmpty(savepoints)) {
                final String name = (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Savepoint firstSavepoint = gr.reattach(savepoints.get(0));
                        return (T) firstSavepoint.getTapeBackups().get(0).getName();
                    }
                });
                return CollectionUtils.arl(name);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        return Collections.emptyList();
    }
}
