package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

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
public class VirtualDisk implements VmVirtualDisk, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {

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

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Required; the VM owns its disks and NICs and deletes them with itself.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && installedInVm.isAccessible();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return installedInVm.getMasterTenantVid();
    }

    /**
     * The device key vSphere gives the disk within its VM.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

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
        return String.valueOf(identifier);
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
