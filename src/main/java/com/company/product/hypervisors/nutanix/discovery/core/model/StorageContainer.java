package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A Nutanix storage container of a cluster, mapped to the table 'nutanix_StorageContainers'. The
 * cluster is its parent entity.
 */
@Entity(name = "NutanixStorageContainer")
@Table(name = "nutanix_StorageContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
@NoArgsConstructor
public class StorageContainer implements Identifiable, Hierarchical, Storage, DiscoveryItemAware<NutanixDiscoveryItem>, CanAssignToTenant {
    public static final String COLUMN_UUID                          = "uuid";
    public static final String COLUMN_CLUSTER                       = "cluster";
    public static final String COLUMN_MASTER_TENANT_VID             = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    @Getter
    private NutanixCluster cluster;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "Uuid", nullable = false)
    @Getter
    private String uuid;
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;
    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;
    @Basic
    @Column(name = "Compressed", nullable = false)
    @Getter
    private Boolean compressed;
    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Integer compressionRatio;
    @Basic
    @Column(name = "Deduplicated", nullable = false)
    @Getter
    private Boolean deduplicated;
    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Integer deduplicationRatio;
    /**
     * Containers that Nutanix creates for its own use (such as the one holding the images) and
     * that do not hold user VMs.
     */
    @Basic
    @Column(name = "NutanixManaged", nullable = false)
    @Getter
    private Boolean nutanixManaged;
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;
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

    @Override
    public boolean isAccessible() {
        Hierarchical parent = getParent();
        return getCondition().isNormal() && parent != null && parent.isAccessible();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public int getCompressionRatio() {
        return compressionRatio == null ? 0 : compressionRatio;
    }

    @Override
    public int getDeduplicationRatio() {
        return deduplicationRatio == null ? 0 : deduplicationRatio;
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

    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return Boolean.TRUE.equals(compressed) ? COMPRESSION.FAST : COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return Boolean.TRUE.equals(deduplicated);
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

    @Override
    public Stateful.STATE getState() {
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
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String toString() {
        return "StorageContainer{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            ", capacity=" + capacity +
            ", freeSpace=" + freeSpace +
            ", condition=" + condition +
            '}';
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        StorageContainer storage = new StorageContainer()
            .setUuid(uuid)
            .setAdded(DatetimeUtils.getCurrentDatetime())
            .setMasterTenantVid(masterTenantVid);
        storage.update(this);

        return storage;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((StorageContainer) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    private void update(StorageContainer storage) {
        setName(storage.getName())
            .setUuid(storage.getUuid())
            .setCapacity(storage.getCapacity())
            .setFreeSpace(storage.getFreeSpace())
            .setCompressed(storage.getCompressed())
            .setCompressionRatio(storage.getCompressionRatio())
            .setDeduplicated(storage.getDeduplicated())
            .setDeduplicationRatio(storage.getDeduplicationRatio())
            .setNutanixManaged(storage.getNutanixManaged())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(storage.getCondition());
    }
}
