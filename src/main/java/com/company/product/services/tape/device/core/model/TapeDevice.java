package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape device: a tape library or a standalone tape drive. Both are served by a transporter;
 * the "desired" values hold the configuration the user asked for until discovery applies it.
 */
@Entity
@Table(name = "TapeDevices")
@Inheritance(strategy = InheritanceType.JOINED)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public abstract class TapeDevice implements TargetTapeBackupStorage {

    public enum TYPE {
        TAPE_LIBRARY,
        TAPE_STANDALONE_DRIVE
    }

    /**
     * Hardware compression of the data written to cartridges; converted by name into the
     * plugin's TAPE_CARTRIDGE_COMPRESSION.
     */
    public enum COMPRESSION {
        ENABLED,
        DISABLED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "UuidDesired")
    private String uuidDesired;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "PathDesired")
    private String pathDesired;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AssignedTransporterId")
    private TransporterHost assignedTransporter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AssignedTransporterDesiredId")
    private TransporterHost assignedTransporterDesired;

    @Basic
    @Column(name = "BlockSize")
    private Integer blockSize;

    @Basic
    @Column(name = "TapeCompression")
    private COMPRESSION tapeCompression;

    @Basic
    @Column(name = "CompressionDesired")
    private COMPRESSION compressionDesired;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DefaultMediaPoolId")
    private TapeMediaPool defaultMediaPool;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DefaultOfflineLocationId")
    private TapeLocation defaultOfflineLocation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLocationId")
    private TapeLocation location;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * When a user last looked at the device; null until then.
     */
    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    protected TapeDevice(TYPE type) {
        this.type = type;
    }

    /**
     * A device is accessible while it is attached and has no creation pending.
     */
    public boolean isAccessible() {
        return stateInfo != null && !Boolean.FALSE.equals(stateInfo.getAttached())
                && !stateInfo.getChangeStatus().createIsPending();
    }

    /**
     * A device is online while it is accessible and its state is OK or WARNING.
     */
    public boolean isOnline() {
        return isAccessible() && (Stateful.STATE.OK == stateInfo.getState() || Stateful.STATE.WARNING == stateInfo.getState());
    }

    /**
     * Takes the desired configuration as the current one.
     */
    public void applyEditChanges() {
        uuid = uuidDesired;
        path = pathDesired;
        assignedTransporter = assignedTransporterDesired;
        tapeCompression = compressionDesired;
    }

    /**
     * True when the desired configuration names another device, path or transporter than the
     * current one, so that the device must be attached again.
     */
    public boolean areCriticalChanges() {
        return !Objects.equals(uuid, uuidDesired) || !Objects.equals(path, pathDesired)
                || !Objects.equals(assignedTransporter, assignedTransporterDesired);
    }

    public String toShortString() {
        return name + " (" + type + ", id " + id + ")";
    }
}
