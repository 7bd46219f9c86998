package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The encryption state of the savepoints of a backup.
 */
@RequiredArgsConstructor
public class CheckNodeEncryptionStateResponse {

    private final boolean encryptedSavepoint;
    private final boolean allEncryptedSavepoints;
    private final boolean invalidEncryptedSavepoint;
    private final boolean latestSavepointEncrypted;
    @Getter
    private final Integer encryptedCount;

    public boolean hasEncryptedSavepoint() {
        return encryptedSavepoint;
    }

    public boolean areAllEncryptedSavepoints() {
        return allEncryptedSavepoints;
    }

    /**
     * Some encrypted savepoint needs a password that is not known.
     */
    public boolean hasInvalidEncryptedSavepoint() {
        return invalidEncryptedSavepoint;
    }

    public boolean hasLatestSavepointEncrypted() {
        return latestSavepointEncrypted;
    }
}
