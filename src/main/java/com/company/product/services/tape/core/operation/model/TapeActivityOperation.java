package com.company.product.services.tape.core.operation.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running activity on a tape cartridge (scan, erase, move), registered under the cartridge's
 * vid so that only one runs per cartridge and so that it can be stopped.
 */
public class TapeActivityOperation extends Operation {

    public enum TYPE {
        SCAN,
        ERASE,
        MOVE
    }

    private final TapeCartridge tapeCartridge;
    private final TYPE type;

    public TapeActivityOperation(String uuid, String name, TapeCartridge tapeCartridge, TYPE type,
            ProgressListener progressListener) {
        super(uuid, name, progressListener);
        this.tapeCartridge = tapeCartridge;
        this.type = type;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public TYPE getType() {
        return type;
    }
}
