package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractVmVirtualDisk;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.AttributeOverride;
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

@Entity(name = "NutanixVirtualDisk")
@Table(name = "nutanix_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@AttributeOverride(name = "allocatedInKb", column = @Column(name = "AllocatedInKb"))
@Accessors(chain = true)
public class VirtualDisk extends AbstractVmVirtualDisk<VirtualDisk, VirtualMachine, NutanixDiscoveryItem> {
    public static final String COLUMN_STORAGE               = "storageContainer";

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageContainerId")
    @Getter
    @Setter
    private StorageContainer storageContainer;
    /** Whether the disk is attached to more than one VM. */
    @Basic
    @Column(name = "Shared", nullable = false)
    @Getter
    @Setter
    private Boolean shared;
    /** Whether the disk belongs to a Nutanix volume group rather than to the VM itself. */
    @Basic
    @Column(name = "OnVolumeGroup", nullable = false)
    @Getter
    @Setter
    private Boolean onVolumeGroup;

    @Override
    protected VirtualDisk newInstance() {
        return new VirtualDisk();
    }

    @Override
    public Long getAllocatedInKb() {
        // Thin provisioned disks that report no usage count as fully allocated.
        final Long allocatedInKb = super.getAllocatedInKb();
        return allocatedInKb == null ? getCapacityInKb() : allocatedInKb;
    }

    @Override
    protected void update(VirtualDisk disk) {
        // Copies the discovered values only; storage container, VM, id and masterTenantVid are kept.
        super.update(disk);
        setShared(disk.getShared())
            .setOnVolumeGroup(disk.getOnVolumeGroup());
    }
}
