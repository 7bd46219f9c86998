package com.company.product.services.backup.repository.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The ids of the backup objects and savepoints of a repository that were not found in it, and of
 * the savepoints found corrupted.
 */
@Getter
@AllArgsConstructor
public class RepositoryCorruptedInfo {
    private final Set<Long> notFoundBackupObjectIdList;
    private final Set<Long> notFoundSavepointIdList;
    private final Set<Long> corruptedSavepointIdList;

    public int getTotalNotFoundBackupObject() {
        return notFoundBackupObjectIdList.size();
    }

    public int getTotalNotFoundSavepoint() {
        return notFoundSavepointIdList.size();
    }

    public int getTotalCorruptedSavepoint() {
        return corruptedSavepointIdList.size();
    }

    public boolean hasNotFoundBackupObject() {
        return !notFoundBackupObjectIdList.isEmpty();
    }

    public boolean hasCorruptedOrNotFoundSavepoint() {
        return !notFoundSavepointIdList.isEmpty() || !corruptedSavepointIdList.isEmpty();
    }
}
