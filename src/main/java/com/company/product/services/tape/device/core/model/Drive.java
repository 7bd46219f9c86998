package com.company.product.services.tape.device.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A tape drive: a standalone drive or a drive of a tape library.
 */
public interface Drive extends TapeCartridgeContainer {

    String getUuid();

    String getPath();

    String getSerialNumber();

    String getAddress();
}
