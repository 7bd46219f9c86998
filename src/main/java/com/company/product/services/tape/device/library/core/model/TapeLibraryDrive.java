package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.Drive;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A drive of a tape library.
 */
@Entity
@Table(name = "TapeLibraryDrives")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeLibraryDrive extends AbstractTapeLibraryCartridgeContainer<TapeLibraryDrive> implements Drive {

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Basic
    @Column(name = "Address")
    private String address;

    /**
     * Whether a transporter reaches the drive, so that it can read or write.
     */
    @Basic
    @Column(name = "Accessible", nullable = false)
    private boolean accessible = true;
}
