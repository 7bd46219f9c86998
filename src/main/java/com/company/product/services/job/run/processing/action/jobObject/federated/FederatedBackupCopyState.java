package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of a backup copy whose source or target is a federated repository: on top of the member
 * selection of {@link FederatedBackupState}, the space the copy needs, the savepoint being copied
 * and whether the source or target transporter changed since the previous savepoint. Chained
 * setters return this.
 */
@Accessors(chain = true)
@Getter
@Setter
public class FederatedBackupCopyState extends FederatedBackupState {
    private boolean sourceFederatedRepository;

    private boolean targetFederatedRepository;

    private long spaceRequired;

    // the savepoint copied by the current run
    private Savepoint sourceSavepoint;

    private boolean changeSourceTransporter;

    private boolean changeTargetTransporter;

    // set on the first member selection of a run, so transporter load is assigned for it
    private boolean firstDetectMemberRun;

    /**
     * Creates the list on first use and ignores an id already present.
     */
    @Override
    public FederatedBackupCopyState addSelectedRepositoryIdHistory(Long repositoryId) {
        super.addSelectedRepositoryIdHistory(repositoryId);
        return this;
    }

    @Override
    public String toString() {
        return "FederatedBackupCopyState {" + super.toString()
                + ", changeSourceTransporter=" + changeSourceTransporter
                + ", changeTargetTransporter=" + changeTargetTransporter
                + ", spaceRequired=" + spaceRequired
                + '}';
    }
}
