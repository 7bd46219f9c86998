package com.company.product.services.tape.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

/**
 * The backup object recorded for a tape backup.
 */
public class AccountTapeBackupObjectResponse {

    private final BackupObject bo;

    public AccountTapeBackupObjectResponse(BackupObject bo) {
        this.bo = bo;
    }

    public BackupObject getBo() {
        return bo;
    }
}
