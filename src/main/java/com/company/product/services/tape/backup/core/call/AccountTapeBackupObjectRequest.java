package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to record a backup object that a job wrote to a tape cartridge, with its savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountTapeBackupObjectRequest extends AsyncSupportedRequest {

    private AbstractPluginBackupObject backupObject;

    private TapeCartridge cartridge;

    /**
     * A synchronous, system-initiated request.
     */
    public static AccountTapeBackupObjectRequest createRequest(AbstractPluginBackupObject backupObject, TapeCartridge cartridge) {
        AccountTapeBackupObjectRequest request = new AccountTapeBackupObjectRequest().setBackupObject(backupObject).setCartridge(cartridge);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
