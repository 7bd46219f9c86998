package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to move a cartridge of a tape library into another slot.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeSlotTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;

    private TapeLibrarySlot toSlot;
}
