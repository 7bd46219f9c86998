package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A storage slot of a tape library: a normal slot or a mail (import/export) slot. The type column
 * is also the discriminator, holding the ordinal of {@link TYPE}.
 */
@Entity
@Table(name = "TapeLibrarySlots")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "Type", discriminatorType = DiscriminatorType.INTEGER)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Accessors(chain = true)
public abstract class TapeLibrarySlot extends AbstractTapeLibraryCartridgeContainer<TapeLibrarySlot> {

    /**
     * The ordinals are stored; add new constants only at the end.
     */
    public enum TYPE {
        NORMAL_SLOT,
        MAIL_SLOT
    }

    @Column(name = "Type", insertable = false, updatable = false)
    private TYPE type;

    protected TapeLibrarySlot(TYPE type) {
        this.type = type;
    }
}
