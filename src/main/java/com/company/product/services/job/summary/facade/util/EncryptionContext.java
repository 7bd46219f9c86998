package com.company.product.services.job.summary.facade.util;

import com.company.product.api.constants.ApiConstants;

import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The backup encryption of a job now and before its last edit, to tell whether it changed.
 */
@Getter
@RequiredArgsConstructor
public class EncryptionContext {

    private final ApiConstants.BACKUP_ENCRYPTION encryptionMode;
    private final ApiConstants.BACKUP_ENCRYPTION previousEncryptionMode;
    private final Long passwordId;
    private final Long previousPasswordId;

    public boolean isSameEncryptionModeBeforeAndCurrent() {
        return encryptionMode == previousEncryptionMode;
    }

    public boolean isSamePasswordBeforeAndCurrent() {
        return Objects.equals(passwordId, previousPasswordId);
    }
}
