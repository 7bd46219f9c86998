package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape cartridge. It is in at most one place at a time: a library slot, a library drive or a
 * standalone drive (device), or offline at a location. Enums are stored as ordinals; add new
 * constants only at the end.
 */
@Entity
@Table(name = "TapeCartridges")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridge implements Identifiable, BackupObjectStorage, Hierarchical {

    /**
     * What is on the cartridge, as the last scan found it.
     */
    public enum TAPE_CARTRIDGE_CONTENTS {
        UNKNOWN,
        EMPTY,
        SUPPORTED,
        ALIEN
    }

    /**
     * The cartridge's role for backups.
     */
    public enum TAPE_CARTRIDGE_STATE {
        UNKNOWN,
        NEW,
        AVAILABLE,
        BACKUP,
        BACKUP_EMPTY,
        BACKUP_FULL,
        BACKUP_OLD,
        ALIEN_DATA,
        MARKED_AS_FREE
    }

    /**
     * Health of the cartridge.
     */
    public enum TAPE_CARTRIDGE_STATE_INFO {
        OK,
        WARNING,
        ERROR,
        INACCESSIBLE
    }

    /**
     * What is happening to the cartridge now.
     */
    public enum TAPE_CARTRIDGE_STATUS {
        ONLINE,
        OFFLINE,
        READING,
        WRITING,
        SCANNING,
        ERASING,
        MOVING,
        CLEANING,
        ERROR
    }

    public enum TAPE_CARTRIDGE_TYPE {
        RW,
        WORM,
        READ_ONLY,
        CLEANING
    }

    /**
     * Statuses of a cartridge that is in a device.
     */
    public static final List<TAPE_CARTRIDGE_STATUS> ONLINE_STATUSES = List.of(TAPE_CARTRIDGE_STATUS.ONLINE,
            TAPE_CARTRIDGE_STATUS.READING, TAPE_CARTRIDGE_STATUS.WRITING, TAPE_CARTRIDGE_STATUS.SCANNING,
            TAPE_CARTRIDGE_STATUS.ERASING, TAPE_CARTRIDGE_STATUS.MOVING, TAPE_CARTRIDGE_STATUS.CLEANING,
            TAPE_CARTRIDGE_STATUS.ERROR);

    /**
     * Statuses of a cartridge that an operation is working on.
     */
    public static final List<TAPE_CARTRIDGE_STATUS> OPERATING_STATUSES = List.of(TAPE_CARTRIDGE_STATUS.READING,
            TAPE_CARTRIDGE_STATUS.WRITING, TAPE_CARTRIDGE_STATUS.SCANNING, TAPE_CARTRIDGE_STATUS.ERASING,
            TAPE_CARTRIDGE_STATUS.MOVING, TAPE_CARTRIDGE_STATUS.CLEANING);

    /**
     * States of a cartridge that holds (or held) backups of this product.
     */
    public static final List<TAPE_CARTRIDGE_STATE> BACKUP_STATES = List.of(TAPE_CARTRIDGE_STATE.BACKUP,
            TAPE_CARTRIDGE_STATE.BACKUP_EMPTY, TAPE_CARTRIDGE_STATE.BACKUP_FULL, TAPE_CARTRIDGE_STATE.BACKUP_OLD);

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The identity written on the tape; null until the cartridge has been identified.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "PreviousUuid")
    private String previousUuid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Barcode")
    private String barcode;

    @Basic
    @Column(name = "Label")
    private String label;

    @Basic
    @Column(name = "Type")
    private TAPE_CARTRIDGE_TYPE type;

    @Basic
    @Column(name = "Status", nullable = false)
    private TAPE_CARTRIDGE_STATUS status = TAPE_CARTRIDGE_STATUS.ONLINE;

    @Basic
    @Column(name = "State", nullable = false)
    private TAPE_CARTRIDGE_STATE state = TAPE_CARTRIDGE_STATE.UNKNOWN;

    @Basic
    @Column(name = "StateInfo", nullable = false)
    private TAPE_CARTRIDGE_STATE_INFO stateInfo = TAPE_CARTRIDGE_STATE_INFO.OK;

    @Basic
    @Column(name = "Contents", nullable = false)
    private TAPE_CARTRIDGE_CONTENTS contents = TAPE_CARTRIDGE_CONTENTS.UNKNOWN;

    /**
     * The standalone drive or library the cartridge is in; null while offline.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeDeviceId")
    private TapeDevice device;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryDriveId")
    private TapeLibraryDrive libraryDrive;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibrarySlotId")
    private TapeLibrarySlot librarySlot;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeMediaPoolId")
    private TapeMediaPool mediaPool;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLocationId")
    private TapeLocation location;

    @OneToMany(mappedBy = "tapeCartridge", fetch = FetchType.LAZY)
    private List<TapeBackup> tapeBackups = new ArrayList<>();

    /**
     * Vid of the slot or drive the cartridge was last in.
     */
    @Basic
    @Column(name = "PreviousContainerVid")
    private String previousContainerVid;

    @Basic
    @Column(name = "Capacity")
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace")
    private Long freeSpace;

    @Basic
    @Column(name = "UsedSpace")
    private Long usedSpace;

    @Basic
    @Column(name = "BlockSize")
    private Integer blockSize;

    @Basic
    @Column(name = "NumberOfBackups", nullable = false)
    private Integer numberOfBackups = 0;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Column(name = "LastWritten")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastWritten;

    @Column(name = "OverwritableAfter")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime overwritableAfter;

    @Column(name = "ProtectedDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime protectedDate;

    @Column(name = "RetiredDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime retiredDate;

    @Column(name = "MarkedAsFreeDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime markedAsFreeDate;

    @Column(name = "MarkedAsCleaningDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime markedAsCleaningDate;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The name shown to users: the given name, or the uuid when none was given.
     */
    @Override
    public String getName() {
        return name != null ? name : uuid;
    }

    /**
     * The name as stored, without the uuid fallback of {@link #getName()}.
     */
    public String getPersistedName() {
        return name;
    }

    public boolean isIdentified() {
        return StringUtils.isNotEmpty(uuid);
    }

    public boolean isCleaningCartridge() {
        return TAPE_CARTRIDGE_TYPE.CLEANING == type;
    }

    public boolean isReadOnlyCartridge() {
        return TAPE_CARTRIDGE_TYPE.READ_ONLY == type;
    }

    public boolean isMarkedAsFree() {
        return TAPE_CARTRIDGE_STATE.MARKED_AS_FREE == state;
    }

    /**
     * A cartridge is accessible while it is online in a device and not inaccessible.
     */
    @Override
    public boolean isAccessible() {
        return TAPE_CARTRIDGE_STATUS.OFFLINE != status && TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE != stateInfo;
    }

    public boolean hasBackups() {
        return numberOfBackups != null && numberOfBackups > 0;
    }

    /**
     * Sum of the sizes of the tape backup parts written to this cartridge.
     */
    public long getTotalSizeUsed() {
        return tapeBackups.stream().map(TapeBackup::getConsumedSize).filter(Objects::nonNull)
                .mapToLong(Long::longValue).sum();
    }

    /**
     * True when the last scan found nothing on the tape.
     */
    public boolean isEmpty() {
        return TAPE_CARTRIDGE_CONTENTS.EMPTY == contents;
    }

    public String toShortString() {
        return getName() + " (" + barcode + ")";
    }

    public String toStringForEraseChecking() {
        return toShortString() + " state: " + state + ", contents: " + contents + ", backups: " + numberOfBackups
                + ", protected: " + protectedDate + ", marked as free: " + markedAsFreeDate;
    }

    public String toStringForInitialize() {
        return toShortString() + " uuid: " + uuid + ", previous uuid: " + previousUuid + ", label: " + label;
    }

    /**
     * The device the cartridge is in, when that device has a place in the tree of items; null for
     * a cartridge in a slot or offline.
     */
    @Override
    public Hierarchical getParent() {
        return device instanceof Hierarchical ? (Hierarchical) device : null;
    }

    /**
     * A cartridge that is not accessible is in the inaccessible condition; any other is normal.
     */
    @Override
    public CONDITION getCondition() {
        return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
    }

    /**
     * A cartridge found inaccessible or missing goes offline; an offline cartridge found normal
     * comes back online. The other statuses are left as they are.
     */
    @Override
    public void setCondition(CONDITION condition) {
        if (condition == null) {
            return;
        }
        if (!condition.isNormal()) {
            status = TAPE_CARTRIDGE_STATUS.OFFLINE;
        } else if (status == TAPE_CARTRIDGE_STATUS.OFFLINE) {
            status = TAPE_CARTRIDGE_STATUS.ONLINE;
        }
    }
}
