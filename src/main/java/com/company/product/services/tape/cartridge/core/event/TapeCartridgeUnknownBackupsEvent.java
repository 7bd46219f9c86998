package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when tape cartridges hold backups that the product does not know yet.
 */
@EventObject(
        uuid = "B381BB0DFCAA30AEF7E4E472439B7239",
        id = "tape.cartridge.unknown.backups",
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING},
        isTransient = false)
public class TapeCartridgeUnknownBackupsEvent extends AbstractEvent {

    /**
     * @param count The number of cartridges with unknown backups
     */
    public TapeCartridgeUnknownBackupsEvent(int count) {
        setL7Title("event.tape.cartridge.unknown.backups.title");
        setL7Description("event.tape.cartridge.unknown.backups.text", count);
    }
}
