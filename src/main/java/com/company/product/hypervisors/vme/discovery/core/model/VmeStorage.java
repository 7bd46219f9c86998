/*
 * Persists one discovered VME storage as a row of vme_Storages under a VmeCluster. It links lazily
 * to its VmeHost rows through the vme_StorageHost join table and adapts the storage to the shared
 * Storage interface. Nullable size and online columns become plain values, with null read as 0 or
 * false. Compression and deduplication are reported as off, and the state is derived from the
 * condition. The discovery item and accessibility come through the cluster.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import static java.util.Objects.nonNull;
import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vme_Storages")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class VmeStorage implements DiscoveryItemAware<VmeDiscoveryItem>, Hierarchical, Storage {

    /**
     * These equal the names of the cluster and uuid fields, for code that refers to these
     * attributes by name.
     */
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    VmeCluster cluster;

    /**
     * Starts empty so hosts can be added without a null check. VmeHost has no equals or hashCode,
     * so the set compares hosts by identity.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vme_StorageHost",
            joinColumns = @JoinColumn(name = "StorageId"), inverseJoinColumns = @JoinColumn(name = "HostId"))
    Set<VmeHost> hosts = new HashSet<>();

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "Type")
    String type;

    @Basic
    @Column(name = "Capacity")
    Long capacity;

    @Basic
    @Column(name = "FreeSpace")
    Long freeSpace;

    /**
     * Nullable; isOnline reads null as offline.
     */
    @Basic
    @Column(name = "Online")
    Boolean online;

    /**
     * A new storage starts active unless set otherwise.
     */
    @Basic
    @Column(name = "Active", nullable = false)
    boolean active = true;

    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        // Returns null when no cluster is set, instead of throwing.
        return nonNull(cluster) ? cluster.getDiscoveryItem() : null;
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public boolean isAccessible() {
        // Requires this storage's condition to report normal and the cluster to be accessible. A
        // null condition or a null cluster throws NullPointerException.
        return getCondition().isNormal() && getParent().isAccessible();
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
    public boolean isOnline() {
        return Boolean.TRUE.equals(online);
    }

    @Override
    public int getCompressionRatio() {
        // Fixed at 0, as is the deduplication ratio below.
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public long getCapacity() {
        // A null capacity counts as 0, and the same holds for free space below.
        return nonNull(capacity) ? capacity : 0;
    }

    @Override
    public long getFreeSpace() {
        return nonNull(freeSpace) ? freeSpace : 0;
    }

    @Override
    public long getAllocated() {
        // Derived from the two null-guarded getters; for example, capacity 1000 and free space 250
        // give 750, and with both unset the result is 0.
        return getCapacity() - getFreeSpace();
    }

    @Override
    public long getConsumed() {
        // Consumed space is reported as equal to allocated space.
        return getAllocated();
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return Boolean.FALSE;
    }

    @Override
    public String getTypeName() {
        return this.type;
    }

    @Override
    public String getLocationName() {
        // No location is kept for these storages, so this is always null.
        return null;
    }

    @Override
    public Stateful.STATE getState() {
        // NORMAL maps to OK, and NOT_FOUND or INACCESSIBLE map to INACCESSIBLE. Any other
        // condition throws FeatureNotSupportedException, and a null condition throws
        // NullPointerException.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public String toString() {
        // Leaves out the lazy cluster and hosts, so printing never loads them.
        return "VmeStorage{id=" + id
                + ", name='" + name + "'"
                + ", uuid='" + uuid + "'"
                + ", type='" + type + "'"
                + ", capacity=" + capacity
                + ", freeSpace=" + freeSpace
                + ", online=" + online
                + ", active=" + active
                + "}";
    }
}
