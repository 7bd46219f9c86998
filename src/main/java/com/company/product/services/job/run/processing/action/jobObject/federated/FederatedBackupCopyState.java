package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of a backup copy whose source or target is a federated repository: which member the copy
 * goes to, the space reserved there, the savepoint being copied and whether the source or target
 * transporter changed since the previous savepoint. Chained setters return this.
 */
@Accessors(chain = true)
@Getter
@Setter
public class FederatedBackupCopyState {
    private boolean sourceFederatedRepository;

    private boolean targetFederatedRepository;

    private BackupRepository federatedRepository;

    private BackupRepository targetRepository;

    private boolean changeTargetMember;

    private String backupObjectUuidForEmptyMember; //set when the target member changes to an empty one and a bo exists

    // ids of the members selected so far; excluded when selecting again
    private List<Long> selectedRepositoryIdHistory;

    // when set, an existing state does not skip a new selection
    private boolean isRetryToSelectOtherTargetRepository;

    private int availableMemberRemain = 0;

    private long spaceRequired;

    private FederatedRepositorySpaceUsageStatisticService.SpaceReservation spaceReservation;

    // the savepoint copied by the current run
    private Savepoint sourceSavepoint;

    private boolean changeSourceTransporter;

    private boolean changeTargetTransporter;

    // set on the first member selection of a run, so transporter load is assigned for it
    private boolean firstDetectMemberRun;

    /**
     * Closes the reservation but keeps the field, so restoreSpaceReservation() can renew it later.
     */
    public void releaseSpaceReservation() {
        if (spaceReservation != null) {
            spaceReservation.close();
        }
    }

    /**
     * Replaces the reservation with its renewed form; a state without a reservation stays without
     * one.
     */
    public void restoreSpaceReservation() {
        if (spaceReservation != null) {
            spaceReservation = spaceReservation.renew();
        }
    }

    /**
     * Same as the no-argument renew, but with an updated space estimate.
     */
    public void restoreSpaceReservation(final long currentEstimateSpace) {
        if (spaceReservation != null) {
            spaceReservation = spaceReservation.renew(currentEstimateSpace);
        }
    }

    /**
     * Creates the list on first use and ignores an id already present.
     */
    public FederatedBackupCopyState addSelectedRepositoryIdHistory(Long repositoryId) {
        if (selectedRepositoryIdHistory == null) {
            selectedRepositoryIdHistory = new ArrayList<>();
        }
        if (!selectedRepositoryIdHistory.contains(repositoryId)) {
            selectedRepositoryIdHistory.add(repositoryId);
        }
        return this;
    }

    public boolean hasAvailableMemberRemain() {
        return availableMemberRemain > 0;
    }

    @Override
    public String toString() {
        return "FederatedBackupCopyState {" + "federatedRepository='" + (federatedRepository == null ? "" : federatedRepository.getName()) +
                "', targetRepository='" + (targetRepository == null ? "" : targetRepository.getName()) +
                "', changeTargetMember=" + changeTargetMember +
                ", changeSourceTransporter=" + changeSourceTransporter +
                ", changeTargetTransporter=" + changeTargetTransporter +
                ", spaceRequired=" + spaceRequired +
                ", isRetryToSelectOtherTargetRepository=" + isRetryToSelectOtherTargetRepository +
                ", availableMemberRemain=" + availableMemberRemain +
                ", selectedRepositoryIdHistory=" + (selectedRepositoryIdHistory == null ? "" : selectedRepositoryIdHistory.stream().map(Object::toString).collect(Collectors.joining(", ")))
                + '}';
    }
}
