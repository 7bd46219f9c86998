package com.company.product.services.savepoint.core;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import com.company.product.services.savepoint.core.call.UpdateSavepointJobInfoRequest;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Recovery points: reading them, choosing the one a run uses, their chains of full and incremental
 * points, their metadata, immutability and retention.
 */
@Service
public class SavepointService {

    private static final Set<Savepoint.CHECK_STATE> UNUSABLE = Set.of(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND);

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Lazy
    private KillExpiredSavepointService killExpiredSavepointService;

    // Reading.

    @Transactional(readOnly = true)
    public Savepoint getById(Long id) throws SavepointServiceException {
        try {
            return gr.get(Savepoint.class, id);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getByIdList(List<Long> ids) {
        return gr.get(Savepoint.class, ids);
    }

    /**
     * The savepoint of the backup object named by the vid; null when it is not one of the object's.
     */
    @Transactional(readOnly = true)
    public Savepoint getSavepoint(BackupObject backupObject, String savepointVid) {
        Savepoint savepoint = InventoryUtils.get(gr, savepointVid);
        return savepoint != null && backupObject.getId().equals(savepoint.getBackupObjectSavepointId()) ? savepoint : null;
    }

    @Transactional(readOnly = true)
    public Savepoint getSavepoint(String itemVid, String savepointUuid) {
        return savepointDao.getSavepoint(itemVid, savepointUuid);
    }

    @Transactional(readOnly = true)
    public Savepoint getLatestSavepoint(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getLatestSavepoint(itemVid);
        } catch (RuntimeException e) {
            throw new SavepointServiceException(e);
        }
    }

    /**
     * Records the job information on the newest savepoint of the target backup object and returns
     * that savepoint; null when the object has none.
     */
    @Transactional
    public Savepoint updateSavepointJobInfo(UpdateSavepointJobInfoRequest request) {
        BackupObject backupObject = InventoryUtils.get(gr, request.getTargetVid());
        Savepoint savepoint = backupObject == null ? null : backupObject.getLastSavepoint();
        if (savepoint == null) {
            return null;
        }
        savepoint.setJobExecutionStepId(request.getJobExecutionStepId());
        if (request.getCopyDate() != null) {
            savepoint.setCopyDate(request.getCopyDate().getMillis());
        }
        savepoint.setScheduleName(request.getScheduleName());
        if (request.getDescription() != null) {
            savepoint.setDescription(request.getDescription());
        }
        gr.save(savepoint);
        return savepoint;
    }

    /**
     * The savepoints of the backup objects that follow the job's retention are kept forever
     * instead, as when their objects move to a job that does not apply retention.
     */
    @Transactional
    public void keepForeverByJobRetention(List<String> backupObjectVids) {
        if (backupObjectVids == null || backupObjectVids.isEmpty()) {
            return;
        }
        for (String vid : backupObjectVids) {
            Long backupObjectId = InventoryTypeService.fromVid(vid).getTwo();
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", backupObjectId);
            for (Savepoint savepoint : savepoints) {
                if (savepoint.followsJobRetention()) {
                    savepoint.setUseJobRetention(false);
                    savepoint.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                    savepoint.setExpirationDate(null);
                    gr.save(savepoint);
                }
            }
        }
    }

    /**
     * A failure leaves the caller's transaction usable: the job summary reads this for each backup
     * and takes a failure as no change of encryption.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Long getLatestSavepointId(String itemVid) {
        return savepointDao.getLatestSavepointId(itemVid);
    }

    @Transactional(readOnly = true)
    public SavepointDao.SavepointSizeInfo getLatestSavepointSizeInfo(String itemVid) {
        return savepointDao.getLatestSavepointSizeInfo(itemVid);
    }

    @Transactional(readOnly = true)
    public List<SavepointDao.SavepointChainInfo> getSavepointChainInfo(Long backupObjectId) {
        return savepointDao.getSavepointChainInfo(backupObjectId);
    }

    @Transactional(readOnly = true)
    public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getBasicSavepointInfo(itemVid);
        } catch (RuntimeException e) {
            throw new SavepointServiceException(e);
        }
    }

    @Transactional(readOnly = true)
    public Map<Long, Long> getSavepointBackupObjectIds(List<Long> savepointIds) {
        return savepointDao.getBackupObjectIds(savepointIds);
    }

    /**
     * The ransomware scan status of each savepoint, from its scans.
     */
    @Transactional(readOnly = true)
    public Map<Long, SavepointRansomwareScan.SCAN_STATUS> getSavepointRansomwareScanStatuses(List<Long> savepointIds) {
        return savepointDao.getScanStatusSummaries(savepointIds).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> RansomwareScanStatusResolver.resolveFromStatuses(entry.getValue())));
    }

    @Transactional(readOnly = true)
    public SavepointRansomwareScan.SCAN_STATUS determineSavepointRansomwareScanStatus(Savepoint savepoint) {
        Savepoint local = gr.reattach(savepoint);
        List<SavepointRansomwareScan> scans = local.getSavepointRansomwareScans() == null ? new ArrayList<>()
                : new ArrayList<>(local.getSavepointRansomwareScans());
        scans.sort(Comparator.comparing(SavepointRansomwareScan::getId).reversed());
        return RansomwareScanStatusResolver.resolveFromScans(scans);
    }

    private List<Savepoint> savepointsOf(BackupObject backupObject) {
        List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", backupObject.getId());
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        return savepoints;
    }

    // Health.

    public boolean isSpCorrupted(Savepoint savepoint) {
        return savepoint.getCheckState() != null && UNUSABLE.contains(savepoint.getCheckState());
    }

    @Transactional(readOnly = true)
    public boolean allSavepointsCorruptedOrNotFound(BackupObject backupObject) {
        List<Savepoint> savepoints = savepointsOf(backupObject);
        return !savepoints.isEmpty() && savepoints.stream().allMatch(this::isSpCorrupted);
    }

    /**
     * Whether the latest savepoint of the backup is unusable, and its state.
     */
    @Transactional(readOnly = true)
    public Pair<Boolean, Savepoint.CHECK_STATE> getLastSavepointCorruptedOrNotFound(BackupObject backupObject) {
        List<Savepoint> savepoints = savepointsOf(backupObject);
        if (savepoints.isEmpty()) {
            return new ImmutablePair<>(false, null);
        }
        Savepoint last = savepoints.get(savepoints.size() - 1);
        return new ImmutablePair<>(isSpCorrupted(last), last.getCheckState());
    }

    public Savepoint getLastFullValidSavepoint(List<Savepoint> savepoints) {
        return savepoints.stream()
                .filter(sp -> sp.getType() == Savepoint.TYPE.FULL && !isSpCorrupted(sp))
                .max(Comparator.comparing(Savepoint::getCreated))
                .orElse(null);
    }

    public Savepoint getLastFullInvalidSavepoint(List<Savepoint> savepoints, Savepoint.CHECK_STATE state) {
        return savepoints.stream()
                .filter(sp -> sp.getType() == Savepoint.TYPE.FULL && sp.getCheckState() == state)
                .max(Comparator.comparing(Savepoint::getCreated))
                .orElse(null);
    }

    /**
     * How many full savepoints are healthy and how many are not, with the latest of each.
     */
    public CollectFullSavepointsCorruptionStateResponse collectFullSavepointsCorruptionState(List<Savepoint> savepoints) {
        List<Savepoint> fulls = savepoints.stream().filter(sp -> sp.getType() == Savepoint.TYPE.FULL).collect(Collectors.toList());
        int corrupted = (int) fulls.stream().filter(this::isSpCorrupted).count();
        return new CollectFullSavepointsCorruptionStateResponse()
                .setCorrupted(corrupted)
                .setHealthy(fulls.size() - corrupted)
                .setLastCorruptedSp(fulls.stream().filter(this::isSpCorrupted).max(Comparator.comparing(Savepoint::getCreated)).orElse(null))
                .setLastUncorruptedSp(getLastFullValidSavepoint(fulls));
    }

    // Selection.

    /**
     * The savepoint a run uses: the pinned one when given, else the latest usable one of the item;
     * with checkRootDisk, only a savepoint that has a root disk.
     */
    @Transactional(readOnly = true)
    public SavepointSelectionResponse selectSavepoint(Long pinnedSavepointId, Identifiable item, boolean checkRootDisk) {
        Savepoint selected;
        if (pinnedSavepointId != null) {
            selected = gr.get(Savepoint.class, pinnedSavepointId);
        } else {
            List<Savepoint> candidates = item instanceof BackupObject ? savepointsOf((BackupObject) item)
                    : gr.getMultipleByAttribute(Savepoint.class, null, savepointDao.resolveSavepointColumnName(InventoryTypeService.toVid(item),
                    InventoryTypeService.getTypeInfoFromInstance(item).getTypeName()), item.getId());
            selected = candidates.stream()
                    .filter(sp -> !isSpCorrupted(sp) && !sp.isPendingRemoval())
                    .filter(sp -> !checkRootDisk || sp.hasRootDisk())
                    .max(Comparator.comparing(Savepoint::getCreated))
                    .orElse(null);
        }
        if (selected != null && checkRootDisk && !selected.hasRootDisk()) {
            selected = null;
        }
        return new SavepointSelectionResponse().setSavepoint(selected);
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getValidSavepointsForBackupCopy(BackupObject backupObject) {
        return savepointsOf(backupObject).stream()
                .filter(sp -> !isSpCorrupted(sp) && !sp.isPendingRemoval() && !sp.isMigrationState())
                .collect(Collectors.toList());
    }

    /**
     * Creation times of the backup's savepoints that later incremental savepoints depend on.
     */
    @Transactional(readOnly = true)
    public List<DateTime> getDependantSavepoints(BackupObject backupObject) {
        List<Savepoint> savepoints = savepointsOf(backupObject);
        Set<DateTime> result = new HashSet<>();
        Map<DateTime, Savepoint> byCreated = savepoints.stream().collect(Collectors.toMap(Savepoint::getCreated, Function.identity(), (a, b) -> a));
        List<DateTime> created = savepoints.stream().map(Savepoint::getCreated).collect(Collectors.toList());
        for (Savepoint savepoint : savepoints) {
            if (savepoint.getType() == Savepoint.TYPE.INCREMENTAL) {
                List<DateTime> chain = getSavepointChain(savepoint.getCreated(), byCreated, created);
                result.addAll(chain.subList(0, chain.size() - 1));
            }
        }
        return result.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The savepoints the given one needs, from its full savepoint up to itself, in order.
     */
    public List<DateTime> getSavepointChain(DateTime savepointCreated, Map<DateTime, Savepoint> savepointsByCreated, List<DateTime> createdList) {
        LinkedList<DateTime> chain = new LinkedList<>();
        List<DateTime> sorted = new ArrayList<>(createdList);
        sorted.sort(Comparator.naturalOrder());
        int index = sorted.indexOf(savepointCreated);
        for (int i = index; i >= 0; i--) {
            DateTime created = sorted.get(i);
            chain.addFirst(created);
            Savepoint savepoint = savepointsByCreated.get(created);
            if (savepoint == null || savepoint.getType() != Savepoint.TYPE.INCREMENTAL) {
                break;
            }
        }
        return chain;
    }

    /**
     * Keeps the savepoint with the chain it needs: adds the chain to the survivors and, when given,
     * counts it for the policy.
     */
    public void keepSavepointChain(DateTime savepointCreated, Map<DateTime, Savepoint> savepointsByCreated, List<DateTime> createdList,
                                   Set<DateTime> survivors, SurvivorsCounter counter, RetentionPolicy policy) {
        List<DateTime> chain = getSavepointChain(savepointCreated, savepointsByCreated, createdList);
        survivors.addAll(chain);
        if (counter != null && policy != null) {
            counter.addAll(policy, chain);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepointList(Savepoint savepoint) {
        Savepoint local = gr.reattach(savepoint);
        List<Savepoint> all = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", local.getBackupObjectSavepointId());
        Map<DateTime, Savepoint> byCreated = all.stream().collect(Collectors.toMap(Savepoint::getCreated, Function.identity(), (a, b) -> a));
        return getSavepointChain(local.getCreated(), byCreated, new ArrayList<>(byCreated.keySet())).stream()
                .map(byCreated::get)
                .collect(Collectors.toList());
    }

    // Metadata.

    private SavepointProcessingIntegration integrationFor(Savepoint savepoint) {
        BackupObject backupObject = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
        return integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(backupObject.getHvType());
    }

    @Transactional(readOnly = true)
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointServiceException {
        try {
            Savepoint local = gr.reattach(savepoint);
            return integrationFor(local).getSavepointMetadata(local);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * The savepoint's metadata with the changes of the request applied.
     */
    @Transactional(readOnly = true)
    public byte[] editSavepointMetadata(EditSavepointMetadataRequest request) {
        Savepoint local = gr.reattach(request.getSavepoint());
        BackupObject backupObject = gr.get(BackupObject.class, local.getBackupObjectSavepointId());
        if (request.getOriginalSavepointMetadata() == null) {
            request.setOriginalSavepointMetadata(local.getMetadata());
        }
        return integrationFor(local).editSavepointInfoMetadata(request, backupObject.getSourceType());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateSavepointMetadata(Savepoint savepoint, byte[] metadata) {
        Savepoint local = gr.reattach(savepoint);
        gr.save(local.setMetadata(metadata == null ? null : new String(metadata, StandardCharsets.UTF_8)));
    }

    // Immutability.

    public boolean isImmutableSavepoint(Savepoint savepoint, DateTime time) {
        return savepoint.getImmutableExpired() != null && savepoint.getImmutableExpired().isAfter(time);
    }

    public DateTime getImmutableExpiredDate(Savepoint savepoint, DateTime repositoryTime) {
        return savepoint.getImmutableExpired() == null ? null : savepoint.getImmutableExpired().withZone(repositoryTime.getZone());
    }

    public boolean isImmutableExpired(Savepoint savepoint, DateTime repositoryTime) {
        return savepoint.getImmutableExpired() != null && savepoint.isImmutableExpired(repositoryTime.getMillis());
    }

    // Retention.

    /**
     * Applies the job's retention to the savepoints of the target: the latest savepoints up to the
     * count, and the latest of each of the last days, weeks, months and years, keep no expiration
     * date; the other ones that follow the job's retention expire now. Immutable savepoints are kept
     * in the same way up to their own count.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void applySavepointPolicy(ApplySavepointPolicyRequest request) throws SavepointServiceException {
        try {
            Identifiable target = InventoryUtils.get(gr, request.getTargetObjectVid());
            if (!(target instanceof BackupObject)) {
                return;
            }
            DateTimeZone zone = DateTimeZone.forID(request.getTargetTimezoneId());
            List<Savepoint> savepoints = savepointsOf((BackupObject) target);
            savepoints.sort(Comparator.comparing(Savepoint::getCreated).reversed());
            Set<Savepoint> kept = new HashSet<>();
            keepLatest(savepoints, count(request.getMaxSavepointCount()), kept);
            keepPerPeriod(savepoints, count(request.getKeepDayCount()), sp -> sp.getCreated().withZone(zone).toLocalDate().toString(), kept);
            keepPerPeriod(savepoints, count(request.getKeepWeekCount()),
                    sp -> sp.getCreated().withZone(zone).getWeekyear() + "-" + sp.getCreated().withZone(zone).getWeekOfWeekyear(), kept);
            keepPerPeriod(savepoints, count(request.getKeepMonthCount()),
                    sp -> sp.getCreated().withZone(zone).getYear() + "-" + sp.getCreated().withZone(zone).getMonthOfYear(), kept);
            keepPerPeriod(savepoints, count(request.getKeepYearCount()), sp -> String.valueOf(sp.getCreated().withZone(zone).getYear()), kept);
            DateTime now = DateTime.now();
            keepLatest(savepoints.stream().filter(sp -> isImmutableSavepoint(sp, now)).collect(Collectors.toList()),
                    count(request.getKeepImmutableSavepointCount()), kept);
            for (Savepoint savepoint : savepoints) {
                if (!savepoint.followsJobRetention()) {
                    continue;
                }
                gr.save(savepoint.setExpirationDate(kept.contains(savepoint) ? null : now));
            }
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Which of the candidate savepoints (by creation time) the retention keeps: the latest ones up
     * to the count, the latest of each of the last days, weeks, months and years, and the immutable
     * ones up to their count, each with the chain it needs when there are incremental savepoints.
     * Savepoints created up to applyRetentionFrom all stay. Savepoints protected by their own policy
     * stay too: those kept forever are listed apart, the others with the date they are protected to.
     */
    public DetermineSurvivorsResponse determineSurvivors(DetermineSurvivorsRequest request) {
        Map<DateTime, Savepoint> candidates = request.getCandidates();
        List<Savepoint> newestFirst = new ArrayList<>(candidates.values());
        newestFirst.sort(Comparator.comparing(Savepoint::getCreated).reversed());
        DateTimeZone zone = DateTimeZone.getDefault();
        Set<Savepoint> kept = new HashSet<>();
        keepLatest(newestFirst, count(request.getMaxSavepointCount()), kept);
        keepPerPeriod(newestFirst, count(request.getKeepDayCount()), sp -> sp.getCreated().withZone(zone).toLocalDate().toString(), kept);
        keepPerPeriod(newestFirst, count(request.getKeepWeekCount()),
                sp -> sp.getCreated().withZone(zone).getWeekyear() + "-" + sp.getCreated().withZone(zone).getWeekOfWeekyear(), kept);
        keepPerPeriod(newestFirst, count(request.getKeepMonthCount()),
                sp -> sp.getCreated().withZone(zone).getYear() + "-" + sp.getCreated().withZone(zone).getMonthOfYear(), kept);
        keepPerPeriod(newestFirst, count(request.getKeepYearCount()), sp -> String.valueOf(sp.getCreated().withZone(zone).getYear()), kept);
        DateTime now = DateTime.now();
        keepLatest(newestFirst.stream().filter(sp -> isImmutableSavepoint(sp, now)).collect(Collectors.toList()), count(request.getKeepImmutableCount()), kept);

        Set<DateTime> survivors = new HashSet<>();
        Map<DateTime, DateTime> expiredMap = new java.util.HashMap<>();
        Set<DateTime> neverExpired = new HashSet<>();
        List<DateTime> created = new ArrayList<>(candidates.keySet());
        for (Savepoint savepoint : newestFirst) {
            boolean beforeRetention = request.getApplyRetentionFrom() != null && !savepoint.getCreated().isAfter(request.getApplyRetentionFrom());
            if (savepoint.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER) {
                neverExpired.add(savepoint.getCreated());
            } else if (savepoint.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL && savepoint.getExpirationDate() != null) {
                expiredMap.put(savepoint.getCreated(), savepoint.getExpirationDate());
            } else if (!kept.contains(savepoint) && !beforeRetention) {
                continue;
            }
            if (Boolean.TRUE.equals(request.getHasIncrementalSavepointType())) {
                keepSavepointChain(savepoint.getCreated(), candidates, created, survivors, null, null);
            } else {
                survivors.add(savepoint.getCreated());
            }
        }
        return new DetermineSurvivorsResponse().setSurvivors(survivors).setExpiredMap(expiredMap).setNeverExpiredList(neverExpired);
    }

    private static int count(Integer value) {
        return value == null ? 0 : value;
    }

    private static void keepLatest(List<Savepoint> newestFirst, int count, Set<Savepoint> kept) {
        newestFirst.stream().limit(count).forEach(kept::add);
    }

    private static void keepPerPeriod(List<Savepoint> newestFirst, int periods, Function<Savepoint, String> period, Set<Savepoint> kept) {
        Set<String> seen = new HashSet<>();
        for (Savepoint savepoint : newestFirst) {
            if (seen.size() >= periods) {
                break;
            }
            if (seen.add(period.apply(savepoint))) {
                kept.add(savepoint);
            }
        }
    }

    /**
     * Savepoints that follow no explicit policy take the job's retention.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateJobDefaultRetentionApproach() {
        for (Savepoint savepoint : gr.getAll(Savepoint.class)) {
            if (savepoint.getProtectedPolicy() == null) {
                gr.save(savepoint.setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION).setUseJobRetention(true));
            }
        }
    }

    public void updateAfterProductUpgradeOrImportFinish() {
        updateJobDefaultRetentionApproach();
        killExpiredSavepointService.killExpiredSavepoints();
    }

    /**
     * Expiration is judged against the clock, so a change of the system time runs the expiry again.
     */
    public void onTimeSystemChanged() {
        killExpiredSavepointService.killExpiredSavepoints();
    }

    public void resumeSavepointRetention() {
        killExpiredSavepointService.resetStop();
        killExpiredSavepointService.killExpiredSavepoints();
    }
}
