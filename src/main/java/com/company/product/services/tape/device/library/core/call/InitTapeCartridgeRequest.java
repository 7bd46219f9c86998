package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to write a new identity to the cartridge in a drive of a tape library. The previous
 * cartridge uuid links the new cartridge to the one a backup continues from.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;

    private String previousCartridgeUuid;

    private ERASE_TYPE eraseType = ERASE_TYPE.QUICK;

    /**
     * A synchronous, system-initiated initialization for the given job, which holds the locks.
     */
    public static InitTapeCartridgeRequest createSyncRequest(Job job, TapeCartridge cartridge, String previousCartridgeUuid,
            ERASE_TYPE eraseType) {
        InitTapeCartridgeRequest request = new InitTapeCartridgeRequest().setTapeCartridge(cartridge)
                .setPreviousCartridgeUuid(previousCartridgeUuid).setEraseType(eraseType);
        request.setJob(job);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
