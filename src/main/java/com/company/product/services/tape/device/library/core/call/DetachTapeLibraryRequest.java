package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to detach a tape library; the reason is stored on the library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetachTapeLibraryRequest extends AbstractTapeLibraryRequest {

    private StateInfo.DETACH_REASON detachReason = StateInfo.DETACH_REASON.USER;

    /**
     * The library is stored as the generic device.
     */
    public TapeLibrary getTapeLibrary() {
        return (TapeLibrary) getDevice();
    }

    public DetachTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        setDevice(tapeLibrary);
        return this;
    }
}
