package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a user has removed a tape cartridge.
 */
@EventObject(
        uuid = "43136A517A7EB119D5DBE432B23B797D",
        id = "tape.cartridge.removed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeRemovedEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param userName      The name of the user who acted on the cartridge
     */
    public TapeCartridgeRemovedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.removed.title");
        setL7Description("event.tape.cartridge.removed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
