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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
/**
 * A vSphere datacenter. A standalone ESXi host has one datacenter and no vCenter.
 */
@Entity(name = "VmwareDatacenter")
@Table(name = "vmware_Datacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Datacenter extends AbstractVmwareObject<Datacenter> implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VmwareDiscoveryItem discoveryItem;

    /**
     * Null for the datacenter of a standalone ESXi host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;

    /**
     * The folder of the vCenter that holds the datacenter; null for a datacenter at the top level.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentFolderId")
    private Folder folder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VmFolderId")
    private Folder vmFolder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostFolderId")
    private Folder hostFolder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreFolderId")
    private Folder datastoreFolder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkFolderId")
    private Folder networkFolder;

    @OneToMany(mappedBy = "datacenter", fetch = FetchType.LAZY)
    @OrderBy(clause = "name")
    private List<Network> networks = new ArrayList<>();

    /**
     * True when the datacenter belongs to a standalone ESXi host rather than a vCenter.
     */
    public boolean isStandalone() {
        return virtualCenter == null;
    }

    @Override
    public Hierarchical getParent() {
        if (folder != null) {
            return folder;
        }
        return virtualCenter != null ? virtualCenter : discoveryItem;
    }
}
