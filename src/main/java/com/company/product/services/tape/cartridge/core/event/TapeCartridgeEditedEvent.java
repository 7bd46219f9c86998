package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a user has edited a tape cartridge.
 */
@EventObject(
        uuid = "515D7EC6491363F19D83777B55BCD1C2",
        id = "tape.cartridge.edited",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeEditedEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param userName      The name of the user who acted on the cartridge
     */
    public TapeCartridgeEditedEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.edited.title");
        setL7Description("event.tape.cartridge.edited.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
