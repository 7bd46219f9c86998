package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Sent when a user has marked as a cleaning cartridge a tape cartridge.
 */
@EventObject(
        uuid = "EC3E34476F54AF7CAA973FA431051D20",
        id = "tape.cartridge.marked.as.cleaning",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeMarkedAsCleaningEvent extends AbstractTapeCartridgeEvent {

    /**
     * @param tapeCartridge The tape cartridge
     * @param userName      The name of the user who acted on the cartridge
     */
    public TapeCartridgeMarkedAsCleaningEvent(TapeCartridge tapeCartridge, String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.marked.as.cleaning.title");
        setL7Description("event.tape.cartridge.marked.as.cleaning.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName);
    }
}
