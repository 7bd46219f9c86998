package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to read the identity and backups of a cartridge in a tape library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;
}
