package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A normal storage slot of a tape library.
 */
@Entity
@DiscriminatorValue("0")
public class TapeLibraryNormalSlot extends TapeLibrarySlot {

    public TapeLibraryNormalSlot() {
        super(TYPE.NORMAL_SLOT);
    }
}
