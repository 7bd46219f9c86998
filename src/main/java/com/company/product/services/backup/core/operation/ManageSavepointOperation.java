package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.FatalBulkSavepointRetentionException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Changes the retention and description of savepoints. A retention is written to the database and,
 * for a protection until a date on a repository with object lock, also to the repository holding
 * the savepoint (its physical repository, the member for a federated repository).
 */
@Component("ManageSavepointOperation")
public class ManageSavepointOperation extends AbstractRepositoryOperation {

    /**
     * The largest number of savepoints one bulk request may change, unless the request lifts it.
     */
    private static final int MAX_BULK_SAVEPOINTS = 1000;

    /**
     * The backup object of a savepoint, the repository it is listed in, and the repository that
     * physically holds it.
     */
    @Getter
    @AllArgsConstructor
    public static class RetentionRepositoryTarget {
        private final BackupObject backupObject;
        private final BackupRepository repository;
        private final BackupRepository physicalRepository;
    }

    /**
     * The retention of a savepoint before a change, to report how far a failed change got.
     */
    @Getter
    public static class RetentionSnapshot {
        private boolean captured;
        private Savepoint.PROTECTED_POLICY protectedPolicy;
        private DateTime expirationDate;
        private DateTime immutableExpired;

        public void set(Savepoint sp) {
            this.protectedPolicy = sp.getProtectedPolicy();
            this.expirationDate = sp.getExpirationDate();
            this.immutableExpired = sp.getImmutableExpired();
            this.captured = true;
        }

        @Override
        public String toString() {
            return captured ? "policy=" + protectedPolicy + ", expiration=" + expirationDate + ", immutable=" + immutableExpired : "not captured";
        }
    }

    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        LockContainer lock = null;
        try {
            Savepoint sp = gr.get(Savepoint.class, request.getSavepointId());
            ValidationUtils.assertNotNull(sp, "common.no.item");
            RetentionRepositoryTarget target = resolveRetentionRepository(sp);
            lock = lockForRetention(sp, target, LockRetryPolicy.ZERO);
            LockUtils.assertLocked(lock);
            gr.write(() -> {
                Savepoint fresh = gr.get(Savepoint.class, request.getSavepointId());
                fresh.setDescription(request.getDescription());
                if (request.getProtectedPolicy() != null) {
                    applyRetention(fresh, request.getProtectedPolicy(), toExpirationDate(fresh, request.getExpired()), target, () -> { });
                }
                gr.save(fresh);
            });
            alerter.l7info(Options.prefixedBy(target.getBackupObject()), "services.backup.sp.info.updated", sp.getName(),
                    String.valueOf(request.getProtectedPolicy()));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Applies one retention to many savepoints, savepoint by savepoint: a failure is recorded for
     * its savepoint and the run goes on. The run ends early when the request asks it to stop, or
     * when a repository reports a result the request marks as fatal; then the savepoints not yet
     * attempted are reported with the abort.
     */
    public SavepointRetentionResult applyBulkSavepointRetention(BulkSavepointRetentionRequest request) throws BackupServiceException {
        SavepointRetentionResult result = new SavepointRetentionResult();
        List<Long> ids = request.getSavepointIds() == null ? new ArrayList<>() : request.getSavepointIds();
        if (!request.isSkipSizeLimit() && ids.size() > MAX_BULK_SAVEPOINTS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                    String.valueOf(MAX_BULK_SAVEPOINTS)));
        }
        final DateTime scheduleDate = toScheduleDate(request);
        for (int i = 0; i < ids.size(); i++) {
            if (request.getShouldStop() != null && request.getShouldStop().getAsBoolean()) {
                throw new BulkSavepointRetentionAbortedException(Lang.get("services.backup.bulk.savepoint.retention.stopped"),
                        result, new ArrayList<>(ids.subList(i, ids.size())));
            }
            Long id = ids.get(i);
            RetentionRepositoryTarget target = null;
            Savepoint sp = null;
            LockContainer lock = null;
            final boolean[] physicalWritten = {false};
            final RetentionSnapshot preImage = new RetentionSnapshot();
            try {
                sp = gr.get(Savepoint.class, id);
                if (sp == null || sp.isNotFound() || sp.isPendingRemoval()) {
                    result.addSkipped(id);
                    continue;
                }
                target = resolveRetentionRepository(sp);
                lock = lockForRetention(sp, target, LockRetryPolicy.ZERO);
                LockUtils.assertLocked(lock);
                final RetentionRepositoryTarget lockedTarget = target;
                gr.writeInNew(() -> {
                    Savepoint fresh = gr.get(Savepoint.class, id);
                    preImage.set(fresh);
                    applyRetention(fresh, request.getProtectedPolicy(), scheduleDate, lockedTarget, () -> physicalWritten[0] = true);
                });
                result.addUpdated(id);
                if (request.getEscalationTracker() != null) {
                    request.getEscalationTracker().recordSuccess(target.getPhysicalRepository().getId(), target.getBackupObject().getId(), id);
                }
            } catch (Throwable t) {
                REPOSITORY_RESULT repositoryResult = findRepositoryResult(t);
                String reason = reportRetentionDivergence(sp, target, preImage, physicalWritten[0], Utils.getDescription(t));
                result.addFailed(id, reason);
                Long physicalId = target == null ? null : target.getPhysicalRepository().getId();
                Long parentId = target == null ? null : target.getRepository().getId();
                List<Long> unattempted = new ArrayList<>(ids.subList(i + 1, ids.size()));
                if (repositoryResult != null && request.getFatalResults() != null && request.getFatalResults().contains(repositoryResult)) {
                    throw new FatalBulkSavepointRetentionException(reason, repositoryResult, physicalId, parentId, result, unattempted);
                }
                if (repositoryResult == null && request.isAbortOnDirectorFailure()) {
                    throw new FatalBulkSavepointRetentionException(reason, null, physicalId, parentId, result, unattempted);
                }
                if (repositoryResult != null && request.getEscalatingResults() != null && request.getEscalatingResults().contains(repositoryResult)
                        && request.getEscalationTracker() != null && target != null
                        && request.getEscalationTracker().recordFailure(physicalId, repositoryResult, target.getBackupObject().getId(), id)) {
                    throw new FatalBulkSavepointRetentionException(reason, repositoryResult, physicalId, parentId, result, unattempted);
                }
            } finally {
                lockService.unlock(lock);
                if (request.getOnProgress() != null) {
                    request.getOnProgress().accept(result);
                }
            }
        }
        return result;
    }

    /**
     * The backup object of the savepoint, its repository, and the repository that physically
     * holds the savepoint: the member for a federated repository.
     */
    public RetentionRepositoryTarget resolveRetentionRepository(Savepoint sp) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                BackupObject bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
                BackupRepository br = bo.getRepository();
                BackupRepository physical = br.isFederatedRepository() && sp.getActualRepositoryId() != null
                        ? gr.get(BackupRepository.class, sp.getActualRepositoryId()) : br;
                return (T) new RetentionRepositoryTarget(bo, br, physical);
            }
        });
    }

    /**
     * Locks the physical repository shared and the savepoint exclusively, for a retention change.
     */
    public LockContainer lockForRetention(Savepoint sp, RetentionRepositoryTarget target, LockRetryPolicy retryPolicy) {
        LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.retention"));
        List<LockRequest> requests = new ArrayList<>();
        requests.add(LockRequest.shared(target.getPhysicalRepository(), owner, true, LockingConstants.LOCK_REASON.APPLY_RETENTION));
        requests.add(LockRequest.exclusive(sp, owner, true, LockingConstants.LOCK_REASON.APPLY_RETENTION));
        return lockService.lock(requests, retryPolicy);
    }

    /**
     * Sets the retention of the savepoint, which the caller saves. A protection until a date on
     * a repository with object lock is written to the repository first; onPhysicalWrite runs once
     * it is.
     */
    public void applyRetention(Savepoint sp, Savepoint.PROTECTED_POLICY policy, @N DateTime scheduleDate,
                               RetentionRepositoryTarget target, Runnable onPhysicalWrite) throws Exception {
        if (policy == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL && scheduleDate != null
                && target.getPhysicalRepository().isImmutableObjectLockSupported()) {
            RepositoryCallResponse response = backupDiscoveryService.setImmutableLockSavepointObject(target.getPhysicalRepository(),
                    target.getBackupObject(), sp, scheduleDate.getMillis());
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new RepositoryResultException(getRepositoryResponseAlertText(target.getPhysicalRepository(), response),
                        response.getResult());
            }
            onPhysicalWrite.run();
            sp.setImmutableExpired(scheduleDate);
        }
        sp.setProtectedPolicy(policy);
        sp.setUseJobRetention(policy == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
        sp.setExpirationDate(policy == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL ? scheduleDate : null);
        gr.save(sp);
    }

    /**
     * The reason to report for a failed retention change. When the repository was written but the
     * database was not, the two now differ and the reason says so, with the retention before the
     * change.
     */
    public String reportRetentionDivergence(@N Savepoint sp, @N RetentionRepositoryTarget target, RetentionSnapshot preImage,
                                            boolean physicalWritten, String reason) {
        if (!physicalWritten || sp == null || target == null) {
            return reason;
        }
        alerter.l7warn(Options.prefixedBy(target.getPhysicalRepository()), "services.backup.sp.retention.diverged", sp.getName(),
                sp.getUuid(), String.valueOf(preImage), reason);
        return Lang.get("services.backup.sp.retention.diverged.reason", reason);
    }

    private DateTime toScheduleDate(BulkSavepointRetentionRequest request) {
        if (request.getProtectedPolicy() != Savepoint.PROTECTED_POLICY.PROTECT_UNTIL || request.getKeepCount() == null
                || request.getKeepType() == null) {
            return null;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        int count = request.getKeepCount();
        switch (request.getKeepType()) {
            case DAYS:
                return now.plusDays(count);
            case WEEKS:
                return now.plusWeeks(count);
            case MONTHS:
                return now.plusMonths(count);
            case YEARS:
                return now.plusYears(count);
            default:
                return null;
        }
    }

    /**
     * An expired savepoint expires now; otherwise it keeps the expiration date it has.
     */
    private static DateTime toExpirationDate(Savepoint sp, Boolean expired) {
        return Boolean.TRUE.equals(expired) ? DatetimeUtils.getCurrentDatetime() : sp.getExpirationDate();
    }

    private static REPOSITORY_RESULT findRepositoryResult(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof RepositoryResultException) {
                return ((RepositoryResultException) cause).getRepositoryResult();
            }
        }
        return null;
    }

    /**
     * A failed repository call, with the result the repository gave.
     */
    private static final class RepositoryResultException extends BackupServiceException {
        private final REPOSITORY_RESULT repositoryResult;

        private RepositoryResultException(String message, REPOSITORY_RESULT repositoryResult) {
            super(message);
            this.repositoryResult = repositoryResult;
        }

        private REPOSITORY_RESULT getRepositoryResult() {
            return repositoryResult;
        }
    }
}
