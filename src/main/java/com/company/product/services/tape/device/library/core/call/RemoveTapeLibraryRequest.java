package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to Remove a tape library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveTapeLibraryRequest extends AbstractTapeLibraryRequest {

    /**
     * The library is stored as the generic device.
     */
    public TapeLibrary getTapeLibrary() {
        return (TapeLibrary) getDevice();
    }

    public RemoveTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        setDevice(tapeLibrary);
        return this;
    }
}
