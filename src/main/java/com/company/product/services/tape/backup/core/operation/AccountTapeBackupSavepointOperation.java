package com.company.product.services.tape.backup.core.operation;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records one savepoint written to a tape cartridge for a known backup object.
 */
@Component
public class AccountTapeBackupSavepointOperation {

    @Autowired
    private BackupObjectService backupObjectService;

    public AccountTapeBackupObjectSavepointResponse run(AccountTapeBackupObjectSavepointRequest request) throws Exception {
        Savepoint savepoint = backupObjectService.addOrUpdateTapeSavepoint(request.getCartridge(), request.getBackupObject(),
                request.getSavepoint());
        return new AccountTapeBackupObjectSavepointResponse(savepoint);
    }
}
