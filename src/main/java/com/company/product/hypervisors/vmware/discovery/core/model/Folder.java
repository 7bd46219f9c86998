package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
 * A vSphere inventory folder: of datacenters, hosts, VMs, datastores or networks.
 */
@Entity(name = "VmwareFolder")
@Table(name = "vmware_Folders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Folder extends AbstractVmwareObject<Folder> implements Hierarchical, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {

    @Basic
    @Column(name = "Type", nullable = false)
    private VmwareConstants.FOLDER_TYPE type;

    /**
     * Null for a datacenter folder, which lies above the datacenters.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId")
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;

    /**
     * The folder this one lies in; null for a top folder of its datacenter or vCenter.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentId")
    private Folder folder;

    /**
     * True for a folder of VMs and templates.
     */
    public boolean isVmFolder() {
        return VmwareConstants.FOLDER_TYPE.VM == type;
    }

    @Override
    public Hierarchical getParent() {
        if (folder != null) {
            return folder;
        }
        return datacenter != null ? datacenter : virtualCenter;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter != null ? datacenter.getDiscoveryItem() : virtualCenter.getDiscoveryItem();
    }
}
