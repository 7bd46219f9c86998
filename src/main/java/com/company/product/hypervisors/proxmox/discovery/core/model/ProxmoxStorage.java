/*
 * Maps one discovered Proxmox storage to a row, with its size figures, type and content strings,
 * condition, and its links to a cluster and to hosts. The parent is chosen from those links, and
 * accessibility and the discovery item both follow from that choice and from the condition.
 * Snapshot checks compare the type string, ignoring case, against fixed enum lists, and the
 * volume-chain flag overrides every list. Fresh discovery data comes in through updateItem;
 * cloneInstance builds a tenant copy from the same data.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * ProxmoxStorage represents Proxmox VE storage entity mapped to database table 'proxmox_Storages'.
 * <p>
 * In Proxmox VE storage may be attached to cluster or to node.
 * In case it is attached to a single node - this node is the Storage host and parent entity.
 * Otherwise the cluster is the parent entity.
 */
@Entity
@Table(name = "proxmox_Storages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxStorage implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<ProxmoxDiscoveryItem>, CanAssignToTenant {
    /**
     * Entity attribute names kept as strings; COLUMN_HOST_ID is a path that reaches the id through
     * the hosts association.
     */
    public static final String COLUMN_UUID                          = "uuid";
    public static final String COLUMN_HOST                          = "host";
    public static final String COLUMN_CLUSTER                       = "cluster";
    public static final String COLUMN_HOST_ID                       = "hosts.id";
    public static final String COLUMN_MASTER_TENANT_VID             = "masterTenantVid";

    /**
     * With IDENTITY generation the database assigns the id, so it stays null until the row is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    /**
     * May be null; getDiscoveryItem then falls back to the first host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = true)
    @Getter
    private ProxmoxCluster cluster;
    /**
     * Can be null before it is set, which is why getHosts and getParent both guard against null.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "proxmox_StoragesHosts", joinColumns = @JoinColumn(name = "StorageId", referencedColumnName = "Id"), inverseJoinColumns = @JoinColumn(name = "HostId", referencedColumnName = "Id"))
    private List<ProxmoxHost> hosts;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "Uuid", nullable = false)
    @Getter
    private String uuid;
    /**
     * Feeds getState and isAccessible; getState handles only NORMAL, NOT_FOUND and INACCESSIBLE.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;
    /**
     * Boxed here but unboxed by getCapacity and getAllocated, so a null value makes those calls
     * throw NullPointerException.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;
    /**
     * Also unboxed by getFreeSpace and getAllocated, so it must be set before they are called.
     */
    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;
    @Basic
    @Column(name = "Content")
    @Getter
    private String content;
    @Basic
    @Column(name = "Type")
    @Getter
    private String type;
    /**
     * When true, all three snapshot checks return true whatever the type is.
     */
    @Basic
    @Column(name = "isSnapshotAsVolumeChain")
    @Getter
    private boolean isSnapshotAsVolumeChain;
    /**
     * Set here only by cloneInstance; update leaves it unchanged.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;
    /**
     * Refreshed to the current time on every update call.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Also false when there is no parent, meaning no single host and no cluster.
     */
    @Override
    public boolean isAccessible() {
        Hierarchical parent = getParent();
        return getCondition().isNormal() && parent != null && parent.isAccessible();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * Fixed values: nothing from discovery feeds the ratios, compression or deduplication of this
     * storage.
     */
    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    @Override
    public String getLocationName() {
        return null;
    }

    /**
     * Used space is derived, not stored: a capacity of 1000 with 250 free gives 750, and
     * getConsumed returns the same figure.
     */
    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public long getConsumed() {
        return getAllocated();
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Returns a new empty list when hosts is null, so adding to that result does not change the
     * entity.
     */
    public List<ProxmoxHost> getHosts() {
        return hosts == null ? new ArrayList<>() : hosts;
    }

    /**
     * A null condition makes the switch throw NullPointerException; any other value outside the
     * three cases throws FeatureNotSupportedException.
     */
    @Override
    public Stateful.STATE getState() {
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public Hierarchical getParent() {
        // A storage seen by exactly one host belongs to that host, otherwise to the cluster
        ProxmoxHost host = hosts != null && hosts.size() == 1 ? hosts.get(0) : null;
        // The host is tried before the cluster. Two hosts plus a cluster give the cluster, and one
        // host plus a cluster give the host. The cast is needed because the array is typed by a
        // shared interface.
        return (Hierarchical) ObjectUtils.firstNonNull(new UnsupportedVersionTrackingAware[]{host, cluster});
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        // With no cluster and no hosts, get(0) on the empty list throws IndexOutOfBoundsException.
        return cluster != null ? cluster.getDiscoveryItem() : getHosts().get(0).getDiscoveryItem();
    }

    /**
     * Compares ids with equals, so the rules of getDiscoveryItem apply to this storage.
     */
    public boolean isSameDiscoveryItem(DiscoveryItem di) {
        if (di == null) {
            return false;
        }
        return getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String getTypeName() {
        return null;
    }

    /**
     * The type is matched against the enum names ignoring case: "ZfsPool" matches ZFSPOOL and
     * gives true, "lvm" gives false, and a null type never matches.
     */
    public boolean isSnapshotSupported() {
        if (isSnapshotAsVolumeChain) {
            return true;
        }
        for (SNAPSHOT_SUPPORTED ss : SNAPSHOT_SUPPORTED.values()) {
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a narrower list than isSnapshotSupported, so a "dir" storage passes that check but
     * fails this one.
     */
    public boolean isSnapshotSupportedForTpmDisk() {
        if (isSnapshotAsVolumeChain) {
            return true;
        }
        for (TPM_DISK_SNAPSHOT_SUPPORTED ss : TPM_DISK_SNAPSHOT_SUPPORTED.values()) {
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apart from the volume-chain flag, the decision rests entirely on the library check for the
     * type.
     */
    public boolean isQcow2RequiredForSnapshot() {
        if (isSnapshotAsVolumeChain) {
            return true;
        }
        return com.company.product.libs.proxmox.model.Storage.isQcow2SupportedType(type);
    }

    /**
     * Hosts and cluster are left out, so printing never touches the lazy associations.
     */
    @Override
    public String toString() {
        return "ProxmoxStorage{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            ", capacity=" + capacity +
            ", freeSpace=" + freeSpace +
            ", content=" + content +
            ", type=" + type +
            ", condition=" + condition +
            '}';
    }

    /**
     * The copy keeps the uuid, takes the current time as added and the given tenant id, then
     * copies the rest through update. Id, cluster and hosts are not copied, so the copy has no
     * parent until they are set.
     */
    @Override
    public ProxmoxStorage cloneInstance(String masterTenantVid) {
        ProxmoxStorage storage = new ProxmoxStorage()
            .setUuid(uuid)
            .setAdded(DatetimeUtils.getCurrentDatetime())
            .setMasterTenantVid(masterTenantVid);
        storage.update(this);

        return storage;
    }

    /**
     * The argument must be a ProxmoxStorage, or the cast throws ClassCastException. The id, added
     * time, links and tenant id stay as they are.
     */
    @Override
    public ProxmoxStorage updateItem(Identifiable newItem) {
        update((ProxmoxStorage) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    /**
     * The condition is set in a separate statement because the explicit setCondition returns void
     * and cannot join the chained Lombok setters.
     */
    private void update(ProxmoxStorage storage) {
        setName(storage.getName())
            .setUuid(storage.getUuid())
            .setCapacity(storage.getCapacity())
            .setContent(storage.getContent())
            .setFreeSpace(storage.getFreeSpace())
            .setType(storage.getType())
            .setSnapshotAsVolumeChain(storage.isSnapshotAsVolumeChain())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(storage.getCondition());
    }

    /**
     * Storage types whose names allow snapshots in isSnapshotSupported.
     */
    private enum SNAPSHOT_SUPPORTED {
        ZFSPOOL,
        DIR,
        BTRFS,
        NFS,
        CIFS,
        GLUSTERFS,
        CEPHFS,
        LVMTHIN,
        RBD,
        ZFS
    }

    /**
     * Smaller set of types checked by isSnapshotSupportedForTpmDisk.
     */
    private enum TPM_DISK_SNAPSHOT_SUPPORTED {
        ZFSPOOL,
        LVMTHIN,
        RBD,
        ZFS
    }
}
