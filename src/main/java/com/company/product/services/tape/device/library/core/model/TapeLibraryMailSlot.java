package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A mail (import/export) slot of a tape library.
 */
@Entity
@DiscriminatorValue("1")
public class TapeLibraryMailSlot extends TapeLibrarySlot {

    public TapeLibraryMailSlot() {
        super(TYPE.MAIL_SLOT);
    }
}
