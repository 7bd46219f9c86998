/*
 * Recalculates savepoint retention in two phases. First, inside one read transaction, it checks
 * the request limits and builds a plan for each distinct backup object: load its savepoints,
 * filter the candidates, find the single owning job and assign each candidate a policy from the
 * schedule bucket winners. After the import-approval check on all planned ids, each target is then
 * applied on its own: lock the retention repository, re-read the savepoint in a new write
 * transaction and hand the write to ManageSavepointOperation. Each outcome is collected into one
 * SavepointRetentionResult as updated, skipped or failed.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.RetentionImportApprovalGuard;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Backend of "Recalculate Schedule Retention": recalculates the retention of the savepoints of a set
 * of backup objects from the schedule retention settings of the single job owning each object.
 *
 * <p>A candidate savepoint that wins a bucket of a schedule with custom retention is protected until
 * the retention date derived from that schedule; every other candidate is kept forever. Unless an
 * explicit recompute is requested, only savepoints that still follow the job retention are candidates.
 * The retention write itself is delegated to {@link ManageSavepointOperation#applyRetention}, under the
 * savepoint retention lock on the repository resolved by
 * {@link ManageSavepointOperation#resolveRetentionRepository}. Pending-removal savepoints are skipped.
 */
@Component
public class RecalculateScheduleRetentionOperation {

    private static final LockOwner LOCK_OWNER = LockOwner
        .create("Recalculate schedule retention operation");

    /** Maximum number of backup objects per request. */
    private static final int MAX_BACKUP_OBJECTS = 1000;

    /** Total safety bound over resolved targets plus skipped savepoint ids. */
    private static final int MAX_TOTAL_TARGETS = 10000;

    /** Bound over the savepoints loaded per backup object for the schedule-bucket context. */
    private static final int MAX_CONTEXT_SAVEPOINTS = 200_000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private SavepointRetentionMigrateService savepointRetentionMigrateService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private ManageSavepointOperation manageSavepointOperation;

    @Autowired
    private RetentionImportApprovalGuard retentionImportApprovalGuard;

    /**
     * Returns an empty result for a null request or an empty object list. Otherwise it plans first
     * and writes afterwards, so a limit violation found while planning aborts the request before
     * any savepoint is changed.
     */
    public SavepointRetentionResult recalculate(RecalculateSavepointRetentionRequest request)
            throws BackupServiceException {
        SavepointRetentionResult result = new SavepointRetentionResult();

        if (request == null || CollectionUtils.isNullOrEmpty(request.getBackupObjectVids())) {
            return result;
        }
        // The size check runs before duplicates are removed, so 1001 entries are rejected even if
        // they name only a few distinct objects.
        if (request.getBackupObjectVids().size() > MAX_BACKUP_OBJECTS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                    String.valueOf(MAX_BACKUP_OBJECTS)));
        }
        // This check also runs before the ids are collapsed into a set, so duplicates count toward
        // the limit.
        if (request.getSavepointIds() != null && request.getSavepointIds().size() > MAX_TOTAL_TARGETS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                    String.valueOf(MAX_TOTAL_TARGETS)));
        }

        // distinct keeps the first-seen order, so each object is planned once and targets keep the
        // request order.
        List<String> vids = request.getBackupObjectVids().stream().distinct().collect(Collectors.toList());
        // An empty id list behaves like null: there is no scope, and every candidate of each
        // object is considered.
        Set<Long> scope = CollectionUtils.isNullOrEmpty(request.getSavepointIds())
                ? null
                : new HashSet<>(request.getSavepointIds());
        // an explicit savepoint scope implies recomputing explicit retention as well
        boolean recomputeExplicit = request.isRecomputeExplicitRetention() || scope != null;

        RecalcPlan plan;
        // A BackupServiceException, such as the too-many error from planBackupObject, is rethrown
        // unchanged so its localized message survives; anything else is wrapped.
        try {
            plan = buildPlan(vids, scope, recomputeExplicit);
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }

        // Only savepoints of approved imports may be recalculated.
        retentionImportApprovalGuard.assertImportApproved(plan.targets.stream()
                .map(t -> t.savepointId).collect(Collectors.toList()));

        // Savepoints skipped during planning go into the result before any target is applied.
        for (Long skipped : plan.skipped) {
            result.addSkipped(skipped);
        }

        // When recomputing, applyOne must not skip savepoints that no longer follow job retention,
        // so the explicit-retention guard is turned off.
        boolean preserveExplicit = !recomputeExplicit;
        for (RetentionTarget target : plan.targets) {
            applyOne(target, preserveExplicit, result);
        }
        // Every requested savepoint id has to end up in updated/skipped/failed, including ids that
        // resolve to no savepoint at all.
        if (scope != null) {
            // Example: scope {1,2,3}, where 1 is updated, 2 failed and 3 matched no savepoint of
            // any listed object; only 3 is missing from accounted and gets added as skipped.
            Set<Long> accounted = new HashSet<>(result.getUpdated());
            accounted.addAll(result.getSkipped());
            result.getFailures().forEach(f -> accounted.add(f.getSavepointId()));
            for (Long requested : scope) {
                if (!accounted.contains(requested)) {
                    result.addSkipped(requested);
                }
            }
        }
        return result;
    }

    /**
     * Whether the savepoint still follows the job retention settings.
     */
    private static boolean isLegacyJobRetention(Savepoint sp) {
        // A savepoint that no longer follows job retention has explicit retention; by default it
        // is not a candidate and is rechecked as a guard at write time.
        return sp.followsJobRetention();
    }

    /**
     * Runs the whole planning in one gr.readAndReturn call. All jobs are loaded once and filtered
     * to those with schedule retention, and that filtered list is reused for every object.
     */
    private RecalcPlan buildPlan(List<String> vids, Set<Long> scope, boolean recomputeExplicit)
            throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                RecalcPlan plan = new RecalcPlan();
                List<Job> allJobs = gr.getAll(Job.class);
                List<Job> scheduleRetentionJobs = new ArrayList<>();
                for (Job j : allJobs) {
                    // Boolean.TRUE.equals treats a null flag as false, without unboxing.
                    if (Boolean.TRUE.equals(j.getScheduleRetention())) {
                        scheduleRetentionJobs.add(j);
                    }
                }
                for (String vid : vids) {
                    planBackupObject(vid, scope, recomputeExplicit, scheduleRetentionJobs, plan);
                }
                return (T) plan;
            }
        });
    }

    /**
     * A missing object, or a failure loading it or its savepoints, only logs a warning and adds
     * nothing to the plan. In-scope ids of such an object are later reported as skipped by the
     * accounting in recalculate.
     */
    private void planBackupObject(String vid, Set<Long> scope, boolean recomputeExplicit,
                                  List<Job> scheduleRetentionJobs, RecalcPlan plan) throws BackupServiceException {
        BackupObject bo;
        List<Savepoint> savepoints;
        try {
            bo = InventoryUtils.get(gr, vid);
            if (bo == null) {
                return;
            }
            savepoints = backupObjectService.getSavepoints(bo);
        } catch (Throwable t) {
            alerter.l7warn("services.backup.recalc.savepoint.retention.bo.failed", String.valueOf(vid),
                    String.valueOf(t.getMessage()));
            return;
        }

        // Both filters must pass. For example, with recomputeExplicit false and scope {5}, only
        // savepoint 5 qualifies, and only if it still follows job retention.
        List<Savepoint> candidates = savepoints.stream()
                .filter(sp -> recomputeExplicit || isLegacyJobRetention(sp))
                .filter(sp -> scope == null || scope.contains(sp.getId()))
                .collect(Collectors.toList());
        if (candidates.isEmpty()) {
            return;
        }
        // The limit applies to all savepoints of the object, not only the candidates, because the
        // buckets are computed over all of them.
        if (savepoints.size() > MAX_CONTEXT_SAVEPOINTS) {
            // The schedule-bucket context is too large — skip the whole group instead of
            // evaluating only a truncated view.
            candidates.forEach(sp -> plan.skipped.add(sp.getId()));
            return;
        }
        // Bound before building the target list so an oversized request cannot
        // materialize an unbounded id list.
        if (plan.targets.size() + plan.skipped.size() + candidates.size() > MAX_TOTAL_TARGETS) {
            // Throws instead of skipping, so one oversized object fails the whole request, even
            // though earlier objects were already planned. Nothing has been written yet at this
            // point.
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                    String.valueOf(MAX_TOTAL_TARGETS)));
        }

        // Looks up the owner only among schedule-retention jobs; null means either no such job
        // owns the object or more than one does.
        Job job = resolveOwningJob(vid, scheduleRetentionJobs);
        // Without a single owning job that has at least one schedule with custom retention there is
        // no trustworthy schedule derivation — skip the object's candidates.
        if (job == null || !hasApplicableSchedule(job)) {
            candidates.forEach(sp -> plan.skipped.add(sp.getId()));
            return;
        }

        // Maps every savepoint, candidate or not, by creation time, because the bucket
        // representatives are chosen from the whole history. With duplicate timestamps,
        // putIfAbsent keeps the first savepoint in list order.
        Map<DateTime, Savepoint> spMap = new HashMap<>();
        for (Savepoint sp : savepoints) {
            spMap.putIfAbsent(sp.getCreated(), sp);
        }
        // Passed to the bucket search as is; a missing repository counts as false.
        boolean hasFullInc = bo.getRepository() != null
                && bo.getRepository().isIncrementalWithFullBackup();

        Map<DateTime, DateTime> winnerDates = computeWinnerDates(job, spMap, hasFullInc);

        // A candidate whose creation time won no bucket with a non-null date gets KEEP_FOREVER and
        // a null schedule date.
        for (Savepoint sp : candidates) {
            DateTime scheduleDate = winnerDates.get(sp.getCreated());
            Savepoint.PROTECTED_POLICY targetPolicy = scheduleDate != null
                    ? Savepoint.PROTECTED_POLICY.PROTECT_UNTIL : Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
            plan.targets.add(new RetentionTarget(sp.getId(), targetPolicy, scheduleDate));
        }
    }

    /**
     * Whether at least one schedule of the job defines its own retention with a supported
     * retention type.
     */
    private static boolean hasApplicableSchedule(Job job) {
        // Uses the same two tests as the loop in computeWinnerDates, so a job that passes here has
        // at least one schedule that gets evaluated, although that schedule may still yield no
        // winners.
        List<JobScheduleProperties> schedules = job.getJobSchedules();
        if (schedules == null) {
            return false;
        }
        for (JobScheduleProperties schedule : schedules) {
            if (schedule.hasCustomRetentionSettingInfo()
                    && toBucketUnit(schedule.getScheduleRetentionType()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: if jobs A and B both list the vid as a target, the second match returns null and
     * the object's candidates are skipped; a job whose object list is null owns nothing.
     */
    private static Job resolveOwningJob(String vid, List<Job> scheduleRetentionJobs) {
        Job found = null;
        for (Job job : scheduleRetentionJobs) {
            List<JobObject> objects = job.getObjects();
            boolean owns = objects != null
                    && objects.stream().anyMatch(jo -> vid.equals(jo.getTargetVid()));
            if (owns) {
                if (found != null) {
                    // ambiguous owner -> no single owning job
                    return null;
                }
                found = job;
            }
        }
        return found;
    }

    /**
     * Asks the migrate service for each eligible schedule's bucket representatives and converts
     * each creation time into a retention date from that schedule's keep type and count. If a
     * weekly schedule yields T plus 4 weeks and a monthly one yields T plus 6 months for the same
     * savepoint, merge keeps the monthly date.
     */
    private Map<DateTime, DateTime> computeWinnerDates(Job job, Map<DateTime, Savepoint> spMap,
                                                       boolean hasFullInc) {
        Map<DateTime, DateTime> winnerDates = new HashMap<>();
        List<JobScheduleProperties> schedules = job.getJobSchedules();
        if (schedules == null) {
            return winnerDates;
        }
        for (JobScheduleProperties schedule : schedules) {
            if (!schedule.hasCustomRetentionSettingInfo()) {
                continue;
            }
            SavepointRetentionMigrateService.BucketUnit unit = toBucketUnit(schedule.getScheduleRetentionType());
            if (unit == null) {
                continue;
            }
            // A null retention date is never recorded as a schedule winner; the latest date over
            // all schedules wins.
            List<DateTime> representatives = savepointRetentionMigrateService
                    .findBucketRepresentatives(spMap, hasFullInc, unit);
            for (DateTime created : representatives) {
                DateTime date = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(created,
                        schedule.getCustomKeepSavepointType(), schedule.getCustomKeepSavepointCount());
                if (date == null) {
                    continue; // no schedule date — the savepoint stays KEEP_FOREVER
                }
                winnerDates.merge(created, date,
                        (existing, candidate) -> candidate.isAfter(existing) ? candidate : existing);
            }
        }
        return winnerDates;
    }

    /**
     * Maps schedule types to bucket units: WEEKLY to WEEKS, MONTHLY to MONTHS, YEARLY to YEARS and
     * PERIODIC to DAYS; any other type, or null, returns null and its schedule is ignored.
     */
    private static SavepointRetentionMigrateService.BucketUnit toBucketUnit(
            JobScheduleConstants.ScheduleRetentionType scheduleRetentionType) {
        if (scheduleRetentionType == null) {
            return null;
        }
        switch (scheduleRetentionType) {
            case WEEKLY:
                return SavepointRetentionMigrateService.BucketUnit.WEEKS;
            case MONTHLY:
                return SavepointRetentionMigrateService.BucketUnit.MONTHS;
            case YEARLY:
                return SavepointRetentionMigrateService.BucketUnit.YEARS;
            case PERIODIC:
                return SavepointRetentionMigrateService.BucketUnit.DAYS;
            default:
                return null; // other retention types have no bucket unit
        }
    }

    /**
     * Handles one target under its own lock and write transaction. Any failure is caught and
     * recorded as failed, so it never stops the remaining targets, and the lock is released on
     * every path.
     */
    private void applyOne(RetentionTarget target, boolean preserveExplicit, SavepointRetentionResult result) {
        Long id = target.savepointId;
        LockContainer lock = null;
        Savepoint sp = null;
        ManageSavepointOperation.RetentionRepositoryTarget repositoryTarget = null;
        // physical-write flag and pre-image feed the divergence report if the write fails
        final boolean[] physicalWritten = {false};
        // The pre-image stays empty unless the write reaches applyRetention; the divergence report
        // gets it either way.
        final ManageSavepointOperation.RetentionSnapshot preImage = new ManageSavepointOperation.RetentionSnapshot();
        try {
            sp = gr.get(Savepoint.class, id);
            if (sp == null || sp.isNotFound() || sp.isPendingRemoval()) {
                result.addSkipped(id);
                return;
            }

            // The repository is resolved before locking, and the same target object is passed to
            // lockForRetention and applyRetention, so the write runs on the repository that was
            // locked.
            repositoryTarget = manageSavepointOperation.resolveRetentionRepository(sp);
            final ManageSavepointOperation.RetentionRepositoryTarget lockedTarget = repositoryTarget;
            // If the lock was not obtained, assertLocked throws, and the catch block records the
            // savepoint as failed.
            lock = manageSavepointOperation.lockForRetention(sp, repositoryTarget, LockRetryPolicy.ZERO);
            LockUtils.assertLocked(lock);

            // Arrays carry results out of the lambdas, because lambdas cannot assign local
            // variables.
            final boolean[] skipped = {false};
            gr.writeInNew(() -> {
                // Re-reads the savepoint inside the new transaction while the lock is held,
                // because its state may have changed since planning.
                Savepoint fresh = gr.get(Savepoint.class, id);
                if (fresh == null || fresh.isNotFound() || fresh.isPendingRemoval()
                        || (preserveExplicit && !isLegacyJobRetention(fresh))) {
                    skipped[0] = true;
                    return;
                }
                // a savepoint whose immutability has already expired is not protected again
                if (target.policy == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL
                        && fresh.getImmutableExpired() != null) {
                    skipped[0] = true;
                    return;
                }
                // The pre-write state is captured just before applyRetention, so if the write
                // fails afterwards the report can compare it with what was physically written.
                preImage.set(fresh);
                manageSavepointOperation.applyRetention(fresh, target.policy, target.scheduleDate,
                        lockedTarget, () -> physicalWritten[0] = true);
            });
            // Runs only if writeInNew returned normally; any exception from the write jumps to the
            // catch block instead.
            if (skipped[0]) {
                result.addSkipped(id);
            } else {
                result.addUpdated(id);
            }
        } catch (Throwable t) {
            // sp and repositoryTarget may still be null here if loading or resolution failed; both
            // are handed to the report as they are.
            String reason = manageSavepointOperation.reportRetentionDivergence(sp, repositoryTarget,
                    preImage, physicalWritten[0], Utils.getDescription(t));
            result.addFailed(id, reason);
            alerter.l7warn("services.backup.recalc.savepoint.retention.failed", String.valueOf(id),
                    String.valueOf(reason));
        } finally {
            // lock is non-null only if lockForRetention returned, so a failed resolution never
            // leads to an unlock call.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Holds the planning output: the targets to write in request order, and the ids skipped during
     * planning.
     */
    private static final class RecalcPlan {

        private final List<RetentionTarget> targets = new ArrayList<>();

        private final List<Long> skipped = new ArrayList<>();
    }

    /**
     * scheduleDate is non-null only for PROTECT_UNTIL; KEEP_FOREVER targets always carry null.
     */
    private static final class RetentionTarget {

        private final Long savepointId;

        private final Savepoint.PROTECTED_POLICY policy;

        private final DateTime scheduleDate;

        private RetentionTarget(Long savepointId, Savepoint.PROTECTED_POLICY policy, DateTime scheduleDate) {
            this.savepointId = savepointId;
            this.policy = policy;
            this.scheduleDate = scheduleDate;
        }
    }
}
