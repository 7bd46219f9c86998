package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to record one savepoint that a job wrote to a tape cartridge, for a backup object
 * already known.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountTapeBackupObjectSavepointRequest extends AsyncSupportedRequest {

    private TapeCartridge cartridge;

    private BackupObject backupObject;

    private AbstractPluginSavepoint savepoint;

    /**
     * A synchronous, system-initiated request.
     */
    public static AccountTapeBackupObjectSavepointRequest createRequest(TapeCartridge cartridge, BackupObject backupObject,
            AbstractPluginSavepoint savepoint) {
        AccountTapeBackupObjectSavepointRequest request = new AccountTapeBackupObjectSavepointRequest()
                .setCartridge(cartridge).setBackupObject(backupObject).setSavepoint(savepoint);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
