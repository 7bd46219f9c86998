/*
 * Holds the outcome of choosing a member repository inside a federated repository: either success,
 * with the chosen repository and the space it needs, or a failure reason. It may also own a space
 * reservation. close releases that reservation unless takeSpaceReservation has already handed it
 * to a caller, so try-with-resources frees it on every path that did not claim it. The static
 * factories set success and reason together, so callers do not combine flags by hand.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService.SpaceReservation;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SelectFederatedRepositoryResponse implements AutoCloseable {
    /**
     * Failure causes. CONDITION is the fallback when neither the out-of-space case nor the
     * discovery-lock case applies.
     */
    public enum REASON {
        CONDITION, OUT_OF_SPACE, LOCK_FAILED_BY_DISCOVERY, FEDERATED_REPOSITORY_LOCKED
    }

    private boolean success;

    private REASON reason;

    private BackupRepository backupRepository;

    private Long spaceRequired;

    /**
     * Lombok does not generate accessors that are already written by hand, so the explicit getter
     * and setter below are the ones callers use. Both keep the chained setter style.
     */
    private int availableMemberRemain = 0;

    private SpaceReservation spaceReservation;

    private LOCK_REASON federatedRepositoryLockReason;

    /**
     * success keeps its default of false. For this result isOutOfSpace and canRetry both return
     * false, and only isFederatedRepositoryLocked reports it.
     */
    public static SelectFederatedRepositoryResponse federatedRepositoryLocked(LOCK_REASON lockReason) {
        return new SelectFederatedRepositoryResponse()
                .setReason(REASON.FEDERATED_REPOSITORY_LOCKED)
                .setFederatedRepositoryLockReason(lockReason);
    }

    public boolean isFederatedRepositoryLocked() {
        return REASON.FEDERATED_REPOSITORY_LOCKED.equals(reason);
    }

    /**
     * Moves ownership out: the field is cleared, so a later close will not release the returned
     * reservation. A second call returns null.
     */
    public SpaceReservation takeSpaceReservation() {
        SpaceReservation reservation = spaceReservation;
        spaceReservation = null;
        return reservation;
    }

    /**
     * Clearing the field after releasing makes a repeated close a no-op.
     */
    @Override
    public void close() {
        if (spaceReservation != null) {
            spaceReservation.close();
            spaceReservation = null;
        }
    }


    public static SelectFederatedRepositoryResponse success(BackupRepository br, Long spaceRequired) {
        return new SelectFederatedRepositoryResponse()
                .setSuccess(true)
                .setBackupRepository(br)
                .setSpaceRequired(spaceRequired);
    }

    public static SelectFederatedRepositoryResponse failed() {
        return new SelectFederatedRepositoryResponse()
                .setReason(REASON.CONDITION)
                .setSuccess(false);
    }

    /**
     * Out of space takes precedence over a discovery lock failure: (true, true) gives
     * OUT_OF_SPACE, (false, true) gives LOCK_FAILED_BY_DISCOVERY, and (false, false) gives
     * CONDITION.
     */
    public static SelectFederatedRepositoryResponse failed(boolean isOutOfSpace, boolean isLockFailedByDiscovery) {
        return new SelectFederatedRepositoryResponse()
                .setReason(isOutOfSpace ? REASON.OUT_OF_SPACE : isLockFailedByDiscovery ? REASON.LOCK_FAILED_BY_DISCOVERY : REASON.CONDITION)
                .setSuccess(false);
    }

    public int getAvailableMemberRemain() {
        return availableMemberRemain;
    }

    public SelectFederatedRepositoryResponse setAvailableMemberRemain(int availableMemberRemain) {
        this.availableMemberRemain = availableMemberRemain;
        return this;
    }

    public boolean isOutOfSpace() {
        return !isSuccess() && REASON.OUT_OF_SPACE.equals(reason);
    }

    /**
     * Only a lock lost to discovery counts as retryable; every other reason, including out of
     * space, does not.
     */
    public boolean canRetry() {
        return REASON.LOCK_FAILED_BY_DISCOVERY.equals(reason);
    }

    /**
     * The repository name and id are read only for a successful result; otherwise that part is
     * left empty.
     */
    @Override
    public String toString() {
        return "SelectFederatedRepositoryResponse {" +
                "success=" + success +
                ", reason=" + reason +
                ", backupRepository='" + (success ? backupRepository.getName() + "(" + backupRepository.getId() + ")'" : "") +
                ", spaceRequired=" + spaceRequired +
                '}';
    }

}
