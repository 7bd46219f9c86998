package com.company.product.services.tape.device.drive.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A standalone tape drive.
 */
@Entity
@Table(name = "TapeDrives")
@PrimaryKeyJoinColumn(name = "Id")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeDrive extends TapeDevice implements Drive {

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Basic
    @Column(name = "Address")
    private String address;

    /**
     * A standalone drive is its own single drive; its index is always 0.
     */
    @Basic
    @Column(name = "DriveIndex", nullable = false)
    private Integer index = 0;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "InsertedCartridgeId")
    private TapeCartridge insertedCartridge;

    public TapeDrive() {
        super(TYPE.TAPE_STANDALONE_DRIVE);
    }
}
