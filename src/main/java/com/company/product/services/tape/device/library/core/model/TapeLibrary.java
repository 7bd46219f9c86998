package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.TapeDevice;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A tape library: changers that move cartridges between its slots and drives.
 */
@Entity
@Table(name = "TapeLibraries")
@PrimaryKeyJoinColumn(name = "Id")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeLibrary extends TapeDevice {

    @OneToMany(mappedBy = "library", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @OrderBy("id")
    private List<TapeLibraryChanger> changers = new ArrayList<>();

    @OneToMany(mappedBy = "library", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @OrderBy("index")
    private List<TapeLibraryDrive> drives = new ArrayList<>();

    @OneToMany(mappedBy = "library", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @OrderBy("index")
    private List<TapeLibrarySlot> slots = new ArrayList<>();

    public TapeLibrary() {
        super(TYPE.TAPE_LIBRARY);
    }
}
