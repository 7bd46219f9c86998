package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to move a cartridge out of a drive of a tape library into a slot. Without a target
 * slot, the operation picks one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UnloadTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;

    private TapeLibrarySlot toSlot;

    /**
     * A synchronous, system-initiated unload for the given job, which holds the locks.
     */
    public static UnloadTapeCartridgeRequest createRequestForJob(Job job, TapeCartridge cartridge, TapeLibrarySlot slot) {
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest().setTapeCartridge(cartridge).setToSlot(slot);
        request.setJob(job);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }

    /**
     * A synchronous, silent unload run by a discovery, on the current or the desired
     * configuration of the library.
     */
    public static UnloadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge cartridge, TapeLibrarySlot slot,
            Boolean desiredValue, ErrorInfoRequest.ACTION errorAction, ProgressListener progressListener) {
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest().setTapeCartridge(cartridge).setToSlot(slot);
        request.setDesiredValue(Boolean.TRUE.equals(desiredValue));
        request.setErrorAction(errorAction);
        request.setProgressListener(progressListener);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setSilent(true);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }

    /**
     * A synchronous, system-initiated unload run inside another operation, which holds the locks
     * and reports failures under its own action.
     */
    public static UnloadTapeCartridgeRequest createRequestForOperation(TapeCartridge cartridge, TapeLibrarySlot slot,
            ErrorInfoRequest.ACTION errorAction) {
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest().setTapeCartridge(cartridge).setToSlot(slot);
        request.setErrorAction(errorAction);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
