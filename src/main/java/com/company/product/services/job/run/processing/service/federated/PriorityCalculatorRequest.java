package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;

import java.util.List;
import java.util.Map;

/**
 * What the members of a federated repository are scored on: the backup being written (null for a
 * new one), its source item, the candidate members keyed by id and the members already excluded.
 */
public class PriorityCalculatorRequest {
    private final BackupObject targetBackupObject;
    private final Identifiable sourceItem;
    private final Map<Long, BackupRepository> candidates;
    private final List<Long> excludedMemberIds;

    public PriorityCalculatorRequest(BackupObject targetBackupObject, Identifiable sourceItem, Map<Long, BackupRepository> candidates,
                                     List<Long> excludedMemberIds) {
        this.targetBackupObject = targetBackupObject;
        this.sourceItem = sourceItem;
        this.candidates = candidates;
        this.excludedMemberIds = excludedMemberIds;
    }

    public BackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public Identifiable getSourceItem() {
        return sourceItem;
    }

    public Map<Long, BackupRepository> getCandidates() {
        return candidates;
    }

    public List<Long> getExcludedMemberIds() {
        return excludedMemberIds;
    }
}
