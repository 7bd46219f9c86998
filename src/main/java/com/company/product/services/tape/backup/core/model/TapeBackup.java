package com.company.product.services.tape.backup.core.model;

import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One part of a savepoint written to one tape cartridge. A savepoint that does not fit on one
 * cartridge continues on the next one, whose previous uuid names the cartridge before it; the
 * part that completes the savepoint is marked last.
 */
@Entity
@Table(name = "TapeBackups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeCartridgeId", nullable = false)
    private TapeCartridge tapeCartridge;

    @Basic
    @Column(name = "InternalSavepointIdentifier")
    private String internalSavepointIdentifier;

    /**
     * True on the part that completes the savepoint.
     */
    @Basic
    @Column(name = "Last")
    private Boolean last;

    @Basic
    @Column(name = "ConsumedSize")
    private Long consumedSize;

    @Basic
    @Column(name = "UncompressedSize")
    private Long uncompressedSize;

    @Basic
    @Column(name = "CheckState", nullable = false)
    private Savepoint.CHECK_STATE checkState = Savepoint.CHECK_STATE.NEUTRAL;

    /**
     * The whole savepoint is on this part: it is the last part, on a cartridge that does not
     * continue another one.
     */
    public boolean isFullyPart() {
        return Boolean.TRUE.equals(last) && StringUtils.isEmpty(tapeCartridge.getPreviousUuid());
    }

    /**
     * The last part of a savepoint that began on an earlier cartridge.
     */
    public boolean isLastPartial() {
        return Boolean.TRUE.equals(last) && StringUtils.isNotEmpty(tapeCartridge.getPreviousUuid());
    }

    public boolean isCorrupted() {
        return Savepoint.CHECK_STATE.CORRUPTED == checkState;
    }

    public boolean isInaccessible() {
        return !tapeCartridge.isAccessible();
    }

    /**
     * A part is named after the cartridge it is on.
     */
    public String getName() {
        return tapeCartridge.getName();
    }
}
