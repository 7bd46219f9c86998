package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to erase the cartridge of a standalone tape drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EraseTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    private TapeCartridge tapeCartridge;

    private ERASE_TYPE eraseType = ERASE_TYPE.QUICK;

    /**
     * A synchronous, system-initiated erase for the given job, which holds the locks.
     */
    public static EraseTapeCartridgeRequest createSyncRequest(Job job, TapeCartridge cartridge, ERASE_TYPE eraseType) {
        EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setTapeCartridge(cartridge).setEraseType(eraseType);
        request.setJob(job);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
