package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * EventObject representation of the {@link TapeCartridge} domain "moved" event.
 *
 */
@EventObject(
        uuid = "781F8F920D814B648C7410BC3E482C0E",
        id = "tape.cartridge.moved",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR},
        isTransient = false)
public class TapeCartridgeMovedEvent extends AbstractTapeCartridgeEvent
{
    /**
     * Constructor with parameters
     *
     * @param tapeCartridge  The tape cartridge
     * @param userName       The user name who moved the cartridge
     * @param isDrive        Whether the location is reported as a drive rather than a slot.
     * @param slot           Slot name
     */
    public TapeCartridgeMovedEvent(TapeCartridge tapeCartridge,
                                   String userName,
                                   boolean isDrive,
                                   String slot)
    {
        super(tapeCartridge);

        // isDrive only picks the type label, and the same label goes into both the title and the
        // description.
        I18nKey driveOrSlotType = isDrive ? I18nKeyUtils.i18nKey("common.type.drive") :
                                           I18nKeyUtils.i18nKey("common.type.slot");

        setL7Title("event.tape.cartridge.moved.title", driveOrSlotType);
        // Arguments fill the text in order: cartridge name, user name, drive-or-slot label, slot.
        // The slot is passed as given even when isDrive is true.
        setL7Description("event.tape.cartridge.moved.text", CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         userName, driveOrSlotType, slot);
    }
}
