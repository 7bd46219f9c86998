package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A drive or slot of a tape library, addressed by its index within the library.
 */
public interface TapeLibraryCartridgeContainer extends TapeCartridgeContainer {

    TapeLibrary getLibrary();

    Integer getIndex();

    Boolean getDesired();
}
