package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Getter;

/**
 * Columns shared by the drives and slots of a tape library. desired marks the rows that belong
 * to the configuration the user asked for, as opposed to the one last discovered.
 */
@MappedSuperclass
@Getter
public abstract class AbstractTapeLibraryCartridgeContainer<T extends AbstractTapeLibraryCartridgeContainer<T>>
        implements TapeLibraryCartridgeContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryId", nullable = false)
    private TapeLibrary library;

    @Basic
    @Column(name = "ContainerIndex", nullable = false)
    private Integer index;

    @Basic
    @Column(name = "Desired", nullable = false)
    private Boolean desired = false;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "InsertedCartridgeId")
    private TapeCartridge insertedCartridge;

    /**
     * The setters return the concrete container, so that they chain.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setLibrary(TapeLibrary library) {
        this.library = library;
        return self();
    }

    public T setIndex(Integer index) {
        this.index = index;
        return self();
    }

    public T setDesired(Boolean desired) {
        this.desired = desired;
        return self();
    }

    @Override
    public T setInsertedCartridge(TapeCartridge insertedCartridge) {
        this.insertedCartridge = insertedCartridge;
        return self();
    }

    @Override
    public String getName() {
        return String.valueOf(index);
    }
}
