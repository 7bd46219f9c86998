package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a user has retired a tape cartridge.
 */
@EventObject(
        uuid = "C81F0F1DAA930B0BFFC28B751F6CDBC0",
        id = "tape.cartridge.retired",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeRetiredEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param userName      The name of the user who acted on the cartridge
     */
    public TapeCartridgeRetiredEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.retired.title");
        setL7Description("event.tape.cartridge.retired.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
