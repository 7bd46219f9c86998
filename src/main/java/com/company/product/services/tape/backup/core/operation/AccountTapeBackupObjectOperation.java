package com.company.product.services.tape.backup.core.operation;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records a backup object written to a tape cartridge, creating it or adding to it.
 */
@Component
public class AccountTapeBackupObjectOperation {

    @Autowired
    private BackupObjectService backupObjectService;

    public AccountTapeBackupObjectResponse run(AccountTapeBackupObjectRequest request) throws Exception {
        CreateOrUpdateBackupObjectResponse response =
                backupObjectService.createOrUpdateTapeBackup(request.getCartridge(), request.getBackupObject());
        return new AccountTapeBackupObjectResponse(response.getBackupObject());
    }
}
