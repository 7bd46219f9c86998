/*
 * Holds the outcome of choosing a member of a federated repository for one job object. It records
 * the chosen target, whether the member changed, whether a full backup is forced, and the space
 * reservation taken during selection. The selecting action stores it in the job object context,
 * reuses it on later runs instead of selecting again, and releases the reservation after each run.
 * The id history grows across retries so earlier choices stay excluded. Setters return the
 * instance, so values are set by chaining.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class FederatedBackupState {
    /**
     * Federated parent repository. toString reads its name and id, as it does for the target.
     */
    private BackupRepository federatedRepository;

    private BackupRepository targetRepository;

    /**
     * Comes from the selector service's comparison of the backup object with the chosen member. It
     * is false when the target is resolved without a selection.
     */
    private boolean changeTargetMember;

    private boolean forceFullActive;

    private String backupObjectUuidForEmptyMember; //set when the target member changes to an empty one and a bo exists

    // ids of the members selected so far; excluded when selecting again
    private List<Long> selectedRepositoryIdHistory;

    // when set, an existing state does not skip a new selection
    private boolean isRetryToSelectOtherTargetRepository;

    // set when the selected member differs from the previously selected one
    private boolean targetTransporterSelectionPending;

    /**
     * Number of members the last selection reported as still available. At zero, the default,
     * hasAvailableMemberRemain returns false.
     */
    private int availableMemberRemain = 0;

    /**
     * Reservation taken from the selection response. It is null when none was taken, and the
     * release and restore methods then do nothing.
     */
    private FederatedRepositorySpaceUsageStatisticService.SpaceReservation spaceReservation;

    public void releaseSpaceReservation() {
        if (spaceReservation != null) {
            spaceReservation.close();
        }
    }

    /**
     * Replaces the reservation with the one renew returns, so a reused state holds space again
     * after an earlier release.
     */
    public void restoreSpaceReservation() {
        if (spaceReservation != null) {
            spaceReservation = spaceReservation.renew();
        }
    }

    /**
     * Same as the method above, but the renewal is sized by the given current space estimate.
     */
    public void restoreSpaceReservation(final long currentEstimateSpace) {
        if (spaceReservation != null) {
            spaceReservation = spaceReservation.renew(currentEstimateSpace);
        }
    }

    /**
     * Creates the list on first use and skips ids already present, so no id appears twice. For
     * example, adding 5 to [3, 5] leaves [3, 5]. Returns this for chaining.
     */
    public FederatedBackupState addSelectedRepositoryIdHistory(Long repositoryId) {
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
        // Repositories print as name(id). The id history prints comma-separated, and as empty text
        // when no list exists.
        return "FederatedBackupState {" + "federatedRepository='" + federatedRepository.getName() + "(" + federatedRepository.getId()+")" +
                "', targetRepository='" + targetRepository.getName() + "(" + targetRepository.getId()+")" +
                "', changeTargetMember=" + changeTargetMember +
                ", forceFullActive=" + forceFullActive +
                ", backupObjectUuidForEmptyMember='" + backupObjectUuidForEmptyMember + '\'' +
                ", isRetryToSelectOtherTargetRepository=" + isRetryToSelectOtherTargetRepository +
                ", availableMemberRemain=" + availableMemberRemain +
                ", selectedRepositoryIdHistory=" + (selectedRepositoryIdHistory == null ? "" : selectedRepositoryIdHistory.stream().map(Object::toString).collect(Collectors.joining(", ")))
                + '}';
    }
}
