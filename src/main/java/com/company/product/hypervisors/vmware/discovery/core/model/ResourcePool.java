package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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
/**
 * A resource pool of a cluster or a standalone host; pools nest within pools.
 */
@Entity(name = "VmwareResourcePool")
@Table(name = "vmware_ResourcePools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ResourcePool extends AbstractVmwareObject<ResourcePool> implements Hierarchical, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId")
    private EsxHost esxHost;

    /**
     * The pool this one lies in; null for the root pool of a cluster or host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentId")
    private ResourcePool parentPool;

    /**
     * The cluster or ESXi host that owns this pool, skipping nested pools.
     */
    public Hierarchical getFirstNonResourcePoolParent() {
        Hierarchical parent = getParent();
        while (parent instanceof ResourcePool) {
            parent = parent.getParent();
        }
        return parent;
    }

    @Override
    public Hierarchical getParent() {
        if (parentPool != null) {
            return parentPool;
        }
        return cluster != null ? cluster : esxHost;
    }
}
