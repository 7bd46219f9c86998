package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A datastore of a datacenter. Capacity and free space are in bytes.
 */
@Entity(name = "VmwareDatastore")
@Table(name = "vmware_Datastores")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Datastore extends AbstractVmwareObject<Datastore> implements Hierarchical, Storage, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>,
        CanAssignToTenant, ItemMonitorable {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    /**
     * Null when the datastore is not in a datastore cluster.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreClusterId")
    private DatastoreCluster datastoreCluster;

    @Basic
    @Column(name = "Url")
    private String url;

    /**
     * The file system type: VMFS, NFS, NFS41, vsan, vvol or PMEM.
     */
    @Basic
    @Column(name = "Type")
    private String type;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity = 0L;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace = 0L;

    /**
     * The datastore name from a datastore path such as "[datastore1] vm/vm.vmx", or null when the
     * path holds no bracketed name.
     */
    public static String extractName(final String datastorePath) {
        if (datastorePath == null) {
            return null;
        }
        int start = datastorePath.indexOf('[');
        int end = datastorePath.indexOf(']', start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String name = datastorePath.substring(start + 1, end).trim();
        return name.isEmpty() ? null : name;
    }

    @Override
    public Hierarchical getParent() {
        return datastoreCluster != null ? datastoreCluster : datacenter;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    @Override
    public boolean isOnline() {
        return condition.isNormal();
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public long getConsumed() {
        return getAllocated();
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public String getTypeName() {
        return type;
    }

    @Override
    public String getLocationName() {
        return url;
    }

    @Override
    public Stateful.STATE getState() {
        return condition.isNormal() ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE;
    }
}
