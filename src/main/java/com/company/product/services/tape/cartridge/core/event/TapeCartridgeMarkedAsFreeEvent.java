package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a user has marked as free a tape cartridge.
 */
@EventObject(
        uuid = "63B027B5FFC9A43BB4E7478B3BE22A9A",
        id = "tape.cartridge.marked.as.free",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeMarkedAsFreeEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param userName      The name of the user who acted on the cartridge
     */
    public TapeCartridgeMarkedAsFreeEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.marked.as.free.title");
        setL7Description("event.tape.cartridge.marked.as.free.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
