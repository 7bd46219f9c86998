package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to Scan the cartridge of a standalone tape drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    private TapeCartridge tapeCartridge;

    /**
     * Whether the locks taken for the scan are bound to the running thread.
     */
    private boolean bindToThread;
}
