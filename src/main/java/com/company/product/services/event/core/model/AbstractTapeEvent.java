package com.company.product.services.event.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Base of the events about reading and writing tape cartridges: a tape event about a device and the
 * cartridge in it.
 */
public abstract class AbstractTapeEvent extends com.company.product.services.tape.core.event.AbstractTapeEvent {

    protected AbstractTapeEvent(TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        super(tapeDevice, tapeCartridge);
    }
}
