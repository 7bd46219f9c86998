package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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
 * A virtual disk of a VM. Capacity and allocation are in KB.
 */
@Entity(name = "VmwareVirtualDisk")
@Table(name = "vmware_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk extends AbstractVmwareVmDevice<VirtualDisk> implements VmVirtualDisk {

    /**
     * The disk backing: a flat VMDK file or a raw device mapping.
     */
    public enum TYPE {
        FLAT,
        RDM_VIRTUAL,
        RDM_PHYSICAL
    }

    /**
     * Whether the disk can be backed up and, if not, why.
     */
    public enum SUPPORTED_STATE {
        SUPPORTED,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    /**
     * The datastore path of the VMDK, e.g. "[datastore1] vm/vm.vmdk".
     */
    @Basic
    @Column(name = "FileName")
    private String fileName;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "SupportedState", nullable = false)
    private SUPPORTED_STATE supportedState;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @Basic
    @Column(name = "ScsiId")
    private String scsiId;

    @Basic
    @Column(name = "ControllerName")
    private String controllerName;

    /**
     * True when the disk sits on an IDE controller, which real-time replication cannot use.
     */
    @Basic
    @Column(name = "Ide")
    private Boolean ide;

    /**
     * True when the product's IO filter is attached to the disk.
     */
    @Basic
    @Column(name = "IoFilter")
    private Boolean ioFilter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId")
    private Datastore datastore;

    @Override
    public String getDiskIdentifier() {
        return String.valueOf(getIdentifier());
    }

    @Override
    public boolean isValid() {
        return Boolean.TRUE.equals(valid);
    }

    public boolean hasIoFilter() {
        return Boolean.TRUE.equals(ioFilter);
    }

    /**
     * Real-time replication needs a supported disk with the IO filter on a non-IDE controller.
     */
    public boolean isRtrSupported() {
        return SUPPORTED_STATE.SUPPORTED == supportedState && hasIoFilter() && !Boolean.TRUE.equals(ide);
    }
}
