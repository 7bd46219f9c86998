package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * A place that can hold one tape cartridge: a drive or a library slot.
 */
public interface TapeCartridgeContainer extends Identifiable {

    TapeCartridge getInsertedCartridge();

    TapeCartridgeContainer setInsertedCartridge(TapeCartridge insertedCartridge);
}
