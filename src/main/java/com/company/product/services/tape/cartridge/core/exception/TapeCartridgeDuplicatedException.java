package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * Two containers hold cartridges with the same barcode or the same identity.
 */
public class TapeCartridgeDuplicatedException extends TapeCartridgeServiceException {

    /**
     * What the two cartridges share.
     */
    public enum TYPE {
        BARCODE,
        UUID
    }

    private final TYPE type;
    private final transient TapeCartridgeContainer firstContainer;
    private final transient TapeCartridgeContainer secondContainer;

    public TapeCartridgeDuplicatedException(String message, TYPE type, TapeCartridgeContainer firstContainer,
            TapeCartridgeContainer secondContainer) {
        super(message);
        this.type = type;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
    }

    public TYPE getType() {
        return type;
    }

    public TapeCartridgeContainer getFirstContainer() {
        return firstContainer;
    }

    public TapeCartridgeContainer getSecondContainer() {
        return secondContainer;
    }
}
