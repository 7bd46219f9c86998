package com.company.product.services.savepoint.util;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of the encryption info kept in a savepoint's metadata.
 */
public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    /**
     * The savepoint is encrypted: its salt and vector are there, so a password can be checked.
     */
    public static boolean isExistingEncryptionCondition(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption() && StringUtils.isNotEmpty(info.getSalt()) && StringUtils.isNotEmpty(info.getIv());
    }

    /**
     * No KMS key protects the encryption key.
     */
    public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo info) {
        return info == null || StringUtils.isEmpty(info.getKmsUuid()) && StringUtils.isEmpty(info.getKHash());
    }

    /**
     * The metadata says the savepoint is encrypted but the key material to decrypt it is missing.
     */
    public static boolean isCorruptedSavepoint(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption()
                && (StringUtils.isEmpty(info.getSalt()) || StringUtils.isEmpty(info.getIv()) || StringUtils.isEmpty(info.getHash()) && isEmptyKmsKeyInfo(info));
    }
}
