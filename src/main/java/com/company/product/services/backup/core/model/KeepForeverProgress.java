package com.company.product.services.backup.core.model;

import com.company.product.services.backup.core.call.SavepointRetentionEscalationTracker;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retry ledger for one keep-forever pass.
 */
public class KeepForeverProgress implements SavepointRetentionEscalationTracker {

    /**
     * Attempts allowed per savepoint: one first attempt and one retry.
     */
    private static final int MAX_ATTEMPTS = 2;

    /**
     * Distinct backup objects that must fail on one physical repository with the same result
     * before escalation is reported.
     */
    private static final int ESCALATION_OBJECT_THRESHOLD = 2;

    /**
     * Ids reported as updated.
     */
    private final Set<Long> updated = new HashSet<>();

    /**
     * Keep-forever count from earlier passes, without the uncommitted ids carried over.
     */
    private final int keptBefore;

    /**
     * Ids written, including the uncommitted ids carried over from an earlier pass.
     */
    private final Set<Long> written;

    /**
     * Attempts used per savepoint id. An id reported as updated loses its entry and starts again
     * from zero.
     */
    private final Map<Long, Integer> attempts = new HashMap<>();
    /**
     * The latest failure reason per savepoint. Skipped ids never set one.
     */
    private final Map<Long, String> failureReasons = new HashMap<>();

    /**
     * Per physical repository and result, the backup objects and their savepoints currently
     * rejected there.
     */
    private final Map<Long, Map<REPOSITORY_RESULT, Map<Long, Set<Long>>>> escalationEvidence = new HashMap<>();

    public KeepForeverProgress() {
        // No earlier passes: keptForeverCount starts at 0.
        this(0, Set.of());
    }

    // The carried-over uncommitted ids are subtracted from keptBefore because they are counted
    // again through written.
    public KeepForeverProgress(int keptBefore, Set<Long> uncommittedBefore) {
        this.written = new HashSet<>(uncommittedBefore);
        // Example: keptBefore 10 and two carried-over ids store 8 here. written then holds 2, so
        // keptForeverCount still starts at 10.
        this.keptBefore = keptBefore - uncommittedBefore.size();
    }

    /**
     * Applies a pass report to the ledger and charges one attempt to every attempted id the
     * report did not mention.
     */
    public void record(SavepointRetentionResult result, Collection<Long> attempted) {
        // The report is applied first so that reported ids are not charged a second time below.
        Set<Long> reported = recordReported(result);
        for (Long id : attempted) {
            if (!reported.contains(id)) {
                // An id that was attempted but not mentioned costs one attempt and gets no reason,
                // so owedRetry will not list it.
                countAttempt(id);
            }
        }
    }

    /**
     * Applies a partial report; ids not mentioned are not charged.
     */
    public void recordPartial(SavepointRetentionResult result) {
        // A null report changes nothing.
        if (result != null) {
            recordReported(result);
        }
    }

    /**
     * Reconciles a concrete result and returns every reported savepoint id.
     */
    private Set<Long> recordReported(SavepointRetentionResult result) {
        // An id listed both as updated and as failed ends up charged, with a reason, because
        // failures are applied after updates.
        Set<Long> reported = new HashSet<>(result.getUpdated());
        for (Long id : result.getUpdated()) {
            updated.add(id);
            attempts.remove(id);
            failureReasons.remove(id);
        }
        for (SavepointRetentionResult.Failure failure : result.getFailures()) {
            reported.add(failure.getSavepointId());
            countAttempt(failure.getSavepointId());
            failureReasons.put(failure.getSavepointId(), failure.getReason());
        }
        // A skip costs an attempt but keeps any reason recorded earlier.
        for (Long id : result.getSkipped()) {
            reported.add(id);
            countAttempt(id);
        }
        return reported;
    }

    /**
     * The candidates that still have attempts left.
     */
    public List<Long> attemptable(Collection<Long> candidates) {
        List<Long> result = new ArrayList<>();
        for (Long id : candidates) {
            // With MAX_ATTEMPTS 2, ids at 0 or 1 attempts pass, and ids at 2 are excluded.
            if (attempts.getOrDefault(id, 0) < MAX_ATTEMPTS) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The candidates that failed at least once, have attempts left and have a recorded failure
     * reason.
     */
    public List<Long> owedRetry(Collection<Long> candidates) {
        List<Long> result = new ArrayList<>();
        for (Long id : candidates) {
            int used = attempts.getOrDefault(id, 0);
            // With MAX_ATTEMPTS 2, this means exactly one attempt used. A skipped-only id
            // qualifies only if an earlier failure left a reason.
            if (used > 0 && used < MAX_ATTEMPTS && failureReasons.containsKey(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Clears all attempt counts and failure reasons.
     */
    public void resetAttempts() {
        // Leaves updated, written and the escalation evidence untouched.
        attempts.clear();
        failureReasons.clear();
    }

    /**
     * Records a rejection of a savepoint on a physical repository. Returns true once the
     * configured number of distinct backup objects has failed there with the same result.
     */
    @Override
    public boolean recordFailure(Long physicalRepositoryId, REPOSITORY_RESULT result,
                                 Long backupObjectId, Long savepointId) {
        // Incomplete input is not tracked and never escalates. A null savepointId is still
        // accepted.
        if (physicalRepositoryId == null || backupObjectId == null || result == null) {
            return false;
        }
        Map<Long, Set<Long>> objects = escalationEvidence
            .computeIfAbsent(physicalRepositoryId, id -> new HashMap<>())
            .computeIfAbsent(result, r -> new HashMap<>());
        // Several savepoints of one object count as one object. Example: objects 1 and 2 failing
        // with the same result on repository 7 return true on the second failure and on every
        // later one there.
        objects.computeIfAbsent(backupObjectId, id -> new HashSet<>()).add(savepointId);
        return objects.size() >= ESCALATION_OBJECT_THRESHOLD;
    }

    /**
     * Marks the savepoint as written and clears the failure evidence for exactly this
     * repository, backup object and savepoint.
     */
    @Override
    public void recordSuccess(Long physicalRepositoryId, Long backupObjectId, Long savepointId) {
        // Counted as written even when the ids below are null, so keptForeverCount grows
        // regardless.
        written.add(savepointId);
        if (physicalRepositoryId == null || backupObjectId == null) {
            return;
        }
        Map<REPOSITORY_RESULT, Map<Long, Set<Long>>> byResult =
            escalationEvidence.get(physicalRepositoryId);
        if (byResult == null) {
            return;
        }
        // Only this savepoint is removed. Emptied object, result and repository entries are
        // dropped, so objects.size() counts only objects that still have rejections.
        byResult.values().removeIf(objects -> {
            Set<Long> failed = objects.get(backupObjectId);
            if (failed != null) {
                failed.remove(savepointId);
                if (failed.isEmpty()) {
                    objects.remove(backupObjectId);
                }
            }
            return objects.isEmpty();
        });
        if (byResult.isEmpty()) {
            escalationEvidence.remove(physicalRepositoryId);
        }
    }

    /**
     * The ids among {@code stillExpired} that have a recorded failure reason.
     */
    public List<Long> failedAmong(Collection<Long> stillExpired) {
        List<Long> result = new ArrayList<>();
        for (Long id : stillExpired) {
            // recordSuccess does not clear reasons. Only an updated report does.
            if (failureReasons.containsKey(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The reason recorded for a failed id, or null when none is recorded.
     */
    public String reasonFor(Long savepointId) {
        return failureReasons.get(savepointId);
    }

    public int updatedCount() {
        return updated.size();
    }

    /**
     * Earlier keep-forever count plus everything written.
     */
    public int keptForeverCount() {
        return keptBefore + written.size();
    }

    /**
     * Written ids not reported as updated.
     */
    public Set<Long> uncommittedWrites() {
        // Ids that are written, including carried-over ones, but were never reported as updated.
        // Updated ids that were never written do not appear.
        Set<Long> result = new HashSet<>(written);
        result.removeAll(updated);
        return result;
    }

    private void countAttempt(Long savepointId) {
        attempts.merge(savepointId, 1, Integer::sum);
    }
}
