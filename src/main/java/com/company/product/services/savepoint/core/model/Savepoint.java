package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.persistence.ElementCollection;
import org.hibernate.annotations.Type;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A recovery point of a backup object, with the metadata of the machine it was taken from.
 */
@Entity
@Table(name = "Savepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class Savepoint implements Identifiable, Comparable<Savepoint> {

    public enum CHECK_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED,
        NOT_FOUND,
        ORPHANED,
        DUPLICATED,
        MIGRATE_PENDING;

        /**
         * A savepoint whose backup no longer holds it.
         */
        public boolean isOrphanSavepoint() {
            return this == ORPHANED;
        }

        /**
         * A savepoint of a backup that another member of the repository holds as well.
         */
        public boolean isDuplicatedSavepoint() {
            return this == DUPLICATED;
        }

        /**
         * A savepoint of a federated repository member that only repeats one held by another
         * member, or still waits to move there, so that it counts for neither member's own data.
         */
        public boolean isFederatedRedundantSavepoint() {
            return this == DUPLICATED || this == MIGRATE_PENDING;
        }

        /**
         * A savepoint still waiting to be migrated to another repository.
         */
        public boolean isMigratingPendingSavepoint() {
            return this == MIGRATE_PENDING;
        }

        /**
         * A savepoint of a federated repository member that cannot be used.
         */
        public boolean isFederatedRepositoryInvalidState() {
            return this == CORRUPTED || this == NOT_FOUND || this == ORPHANED || this == DUPLICATED;
        }

        /**
         * The states of savepoints that a federated repository member cannot use.
         */
        public static List<CHECK_STATE> getFederatedRepositoryInvalidStates() {
            return java.util.Arrays.stream(values()).filter(CHECK_STATE::isFederatedRepositoryInvalidState).collect(Collectors.toList());
        }
    }

    public enum PROTECTED_POLICY {
        KEEP_FOREVER,
        PROTECT_UNTIL,
        USE_JOB_RETENTION
    }

    public enum REMOVAL_STATE {
        NEUTRAL,
        REMOVED
    }

    public enum TYPE {
        FULL,
        INCREMENTAL,
        UNKNOWN
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SavepointId")
    private List<Disk> virtualDisks;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "savepoint")
    private List<Nic> virtualNics;

    @OneToMany(mappedBy = "savepoint", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SavepointRansomwareScan> savepointRansomwareScans;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "savepointEncryptionOptions")
    private SavepointEncryptionOptions savepointEncryptionOptions;


    private Long consumed;

    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "savepoint")
    private List<TapeBackup> tapeBackups;

    private String uuid;

    private Savepoint.CHECK_STATE checkState;

    private String os;

    private String name;

    private Long actualRepositoryId;

    private Long backupObjectSavepointId;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime checked;

    private Long federatedRepositoryId;

    private Savepoint.REMOVAL_STATE removalState;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    private SavepointRansomwareScan.SCAN_STATUS lastSavepointRansomwareScanStatus;

    private Savepoint.TYPE type;

    private Long fullSize;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime immutableExpired;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime expirationDate;

    /**
     * The source item metadata that the plugin stored with the recovery point (JSON).
     */
    @Column(length = 65536)
    private String metadata;

    private String description;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    private Boolean useJobRetention;

    private String previousUuid;

    private boolean nonCrossTape;

    private boolean tapePartChainMissing;

    private String statistics;

    private String internalSavepointIdentifier;

    private Boolean fullyTapeBackup;

    private String hwUuid;

    private String virtualizationType;

    private Long copyDate;

    private String scheduleName;

    private Integer coreCountPerSocket;

    private Long jobExecutionStepId;

    private String originalId;

    private Integer coreCount;

    private Long memorySize;

    private Long hwVersion;

    private String vmGeneration;

    private String instanceType;

    private String vpcId;

    private String vpcCidrBlock;

    private String subnetId;

    private String subnetCidrBlock;

    private String availabilityZoneId;

    @ElementCollection
    private List<String> securityGroupIds;

    private Integer blockSize;

    private Long vmwareVmSavepointId;

    private Long hypervVmSavepointId;

    private Long vcloudVmSavepointId;

    private Long vcloudVappSavepointId;

    private Long proxmoxVmSavepointId;

    private Long nutanixVmSavepointId;

    private String amiId;

    public byte[] getByteArrayMetadata() {
        return metadata == null ? null : metadata.getBytes(StandardCharsets.UTF_8);
    }

    public Long getFullSizeInKb() {
        return fullSize == null ? null : fullSize / 1024;
    }

    public String getTapeCartridgeNames() {
        return tapeBackups == null ? "" : tapeBackups.stream()
                .map(tapeBackup -> tapeBackup.getTapeCartridge().getName())
                .distinct()
                .collect(Collectors.joining(", "));
    }

    public boolean hasRootDisk() {
        return virtualDisks != null && virtualDisks.stream().anyMatch(disk -> Boolean.TRUE.equals(disk.getIsRoot()));
    }

    public boolean followsJobRetention() {
        return Boolean.TRUE.equals(useJobRetention) || protectedPolicy == PROTECTED_POLICY.USE_JOB_RETENTION;
    }

    public boolean isCorrupted() {
        return checkState == CHECK_STATE.CORRUPTED;
    }

    public boolean isNotFound() {
        return checkState == CHECK_STATE.NOT_FOUND;
    }

    public boolean isMigrationState() {
        return checkState == CHECK_STATE.MIGRATE_PENDING;
    }

    public boolean isPendingRemoval() {
        return removalState == REMOVAL_STATE.REMOVED;
    }

    public boolean isFederatedRepositorySavepoint() {
        return federatedRepositoryId != null;
    }

    public boolean isAccessible() {
        return !isCorrupted() && !isNotFound() && !isPendingRemoval();
    }

    /**
     * Whether the immutability period has ended at the given time (millis).
     */
    public boolean isImmutableExpired(long timeMillis) {
        return immutableExpired != null && immutableExpired.getMillis() <= timeMillis;
    }

    /**
     * Whether the savepoint expired at the given time (millis); one kept forever never does.
     */
    public boolean isExpiredSp(long timeMillis) {
        return protectedPolicy != PROTECTED_POLICY.KEEP_FOREVER && expirationDate != null && expirationDate.getMillis() <= timeMillis;
    }

    public boolean isSavepointExpired(DateTime time) {
        return isExpiredSp(time.getMillis());
    }

    /**
     * Sets the copy date from a date time; null clears it.
     */
    public Savepoint setCopyDate(DateTime copyDate) {
        this.copyDate = copyDate == null ? null : copyDate.getMillis();
        return this;
    }

    /**
     * Sets the copy date in milliseconds; written out because the date time form above keeps
     * Lombok from generating it.
     */
    public Savepoint setCopyDate(Long copyDate) {
        this.copyDate = copyDate;
        return this;
    }

    public String toShortString() {
        return "Savepoint{id=" + id + ", created=" + created + ", type=" + type + '}';
    }

    public String toString2() {
        return "Savepoint{id=" + id + ", uuid='" + uuid + "', name='" + name + "', created=" + created + ", checkState=" + checkState
                + ", removalState=" + removalState + '}';
    }

    @Override
    public String toString() {
        return toShortString();
    }

    /**
     * Savepoints are ordered by creation time, oldest first; savepoints without a creation time
     * come first, and equal times are ordered by id.
     */
    @Override
    public int compareTo(Savepoint other) {
        if (created == null || other.created == null) {
            if (created != other.created) {
                return created == null ? -1 : 1;
            }
        } else if (created.getMillis() != other.created.getMillis()) {
            return Long.compare(created.getMillis(), other.created.getMillis());
        }
        if (id == null || other.id == null) {
            return id == other.id ? 0 : (id == null ? -1 : 1);
        }
        return id.compareTo(other.id);
    }

    /**
     * The parts of the savepoint on tape in the order they were written (by id), the part that
     * completes the savepoint last; an empty list when the savepoint is on no tape.
     */
    public LinkedList<TapeBackup> getLinkedTapeBackups() {
        LinkedList<TapeBackup> linked = new LinkedList<>();
        if (tapeBackups != null) {
            tapeBackups.stream()
                    .sorted(Comparator.comparing((TapeBackup part) -> Boolean.TRUE.equals(part.getLast()))
                            .thenComparing(TapeBackup::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                    .forEach(linked::add);
        }
        return linked;
    }
}
