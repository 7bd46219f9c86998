package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to move a cartridge of a tape library into one of its drives. moveIssued tells whether
 * the move was sent to the library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoadTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;

    private Integer toDriveIndex;

    private transient boolean moveIssued;

    /**
     * A synchronous, system-initiated load for the given job, which holds the locks.
     */
    public static LoadTapeCartridgeRequest createRequestForJob(Job job, TapeCartridge cartridge, Integer driveIndex) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest().setTapeCartridge(cartridge).setToDriveIndex(driveIndex);
        request.setJob(job);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }

    /**
     * A synchronous, silent load run by a discovery, on the current or the desired configuration
     * of the library.
     */
    public static LoadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge cartridge, Integer driveIndex,
            boolean desiredValue, ErrorInfoRequest.ACTION errorAction, ProgressListener progressListener) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest().setTapeCartridge(cartridge).setToDriveIndex(driveIndex);
        request.setDesiredValue(desiredValue);
        request.setErrorAction(errorAction);
        request.setProgressListener(progressListener);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setSilent(true);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }

    /**
     * A synchronous, system-initiated load run inside another operation, which holds the locks
     * and reports failures under its own action.
     */
    public static LoadTapeCartridgeRequest createRequestForOperation(TapeCartridge cartridge, Integer driveIndex,
            ErrorInfoRequest.ACTION errorAction) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest().setTapeCartridge(cartridge).setToDriveIndex(driveIndex);
        request.setErrorAction(errorAction);
        request.setSkipLocking(true);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        return request;
    }
}
