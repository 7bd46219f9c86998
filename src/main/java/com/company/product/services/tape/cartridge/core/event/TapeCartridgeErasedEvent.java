package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a tape cartridge has been erased, fully or quickly.
 */
@EventObject(
        uuid = "61FEC75330F3F482A78B536A24F71C5E",
        id = "tape.cartridge.erased",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeErasedEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param isFull        Whether the erase was a full one rather than a quick one
     * @param userName      The name of the user who erased the cartridge
     */
    public TapeCartridgeErasedEvent(TapeCartridge tapeCartridge, boolean isFull, String userName) {
        super(tapeCartridge);
        setL7Title(isFull ? "event.tape.cartridge.erased.full.title" : "event.tape.cartridge.erased.quick.title");
        setL7Description(isFull ? "event.tape.cartridge.erased.full.text" : "event.tape.cartridge.erased.quick.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
