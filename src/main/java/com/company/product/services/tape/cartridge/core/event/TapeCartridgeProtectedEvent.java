/*
 * Builds a non-transient event for a cartridge protection change, accepting info, warning and
 * error severities. The constructor passes the cartridge to the base event, then sets a localized
 * title and a description filled from the cartridge name and the user name.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(
        uuid = "092CC9D9EC034CFB9072351B1828DAF4",
        id = "tape.cartridge.protected",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeProtectedEvent extends AbstractTapeCartridgeEvent {

    /**
     * Constructor with parameters
     *
     * @param tapeCartridge The tape cartridge
     * @param userName      The user name who made the change to the
     *                      cartridge
     */
    public TapeCartridgeProtectedEvent(TapeCartridge tapeCartridge, String userName)
    {
        super(tapeCartridge);
        // The title key takes no arguments, unlike the moved event's drive-or-slot title.
        setL7Title("event.tape.cartridge.protected.title");
        // The cartridge name comes first and the user name second, in the order the description
        // key receives them.
        setL7Description("event.tape.cartridge.protected.text",
                         CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         userName);
    }

}
