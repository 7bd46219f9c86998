package com.company.product.services.savepoint.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import org.junit.jupiter.api.Test;

/**
 * A savepoint whose metadata says it is encrypted must carry the material to decrypt it, or it is corrupted.
 */
class EncryptionUtilsTest {

    private static BackupEncryptionInfo encrypted() {
        return new BackupEncryptionInfo().setUseBackupEncryption(true).setSalt("s").setIv("v").setHash("h");
    }

    @Test
    void encryptedSavepointsNeedSaltVectorAndAKey() {
        assertTrue(EncryptionUtils.isExistingEncryptionCondition(encrypted()));
        assertFalse(EncryptionUtils.isCorruptedSavepoint(encrypted()));
        assertFalse(EncryptionUtils.isCorruptedSavepoint(encrypted().setHash(null).setKmsUuid("kms-1")), "a KMS key replaces the hash");
        assertTrue(EncryptionUtils.isCorruptedSavepoint(encrypted().setHash(null)));
        assertTrue(EncryptionUtils.isCorruptedSavepoint(encrypted().setIv("")));
        assertFalse(EncryptionUtils.isExistingEncryptionCondition(encrypted().setSalt(null)));
    }

    @Test
    void plainSavepointsAreNeitherEncryptedNorCorrupted() {
        BackupEncryptionInfo plain = new BackupEncryptionInfo().setSalt("s").setIv("v");
        assertFalse(EncryptionUtils.isExistingEncryptionCondition(plain));
        assertFalse(EncryptionUtils.isCorruptedSavepoint(plain));
        assertFalse(EncryptionUtils.isCorruptedSavepoint(null));
        assertTrue(EncryptionUtils.isEmptyKmsKeyInfo(null));
        assertFalse(EncryptionUtils.isEmptyKmsKeyInfo(new BackupEncryptionInfo().setKHash("k")));
    }
}
