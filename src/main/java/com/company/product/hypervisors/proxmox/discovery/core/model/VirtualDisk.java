package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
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

@Entity(name = "ProxmoxVirtualDisk")
@Table(name = "proxmox_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualDisk implements DiscoveryItemAware<ProxmoxDiscoveryItem>, VmVirtualDisk, CanAssignToTenant {
    public static final String COLUMN_VM                    = "installedInVm";
    public static final String COLUMN_STORAGE               = "storage";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "Uuid", nullable = false)
    @Getter
    private String uuid;
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;
    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageId", nullable = false)
    @Getter
    private ProxmoxStorage storage;
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    @Getter
    private VirtualMachine installedInVm;
    @Basic
    @Column(name = "Valid", nullable = false)
    @Getter
    private Boolean valid;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updated;
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getAllocatedInKb() {
        return allocatedInKb;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    @Override
    public String getDiskIdentifier() {
        // The identifier is the uuid, so when update changes the uuid it changes the identifier
        // too.
        return getUuid();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Accessibility, condition and discovery item all come from the owning VM. An unset
        // installedInVm throws NullPointerException here.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition is derived from the VM and cannot be set on the disk.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isValid() {
        // Unboxes valid, so a null value throws NullPointerException.
        return valid;
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "VirtualDisk{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            ", capacityInKb=" + capacityInKb +
            ", allocatedInKb=" + allocatedInKb +
            ", valid=" + valid +
            ", updated=" + updated +
            '}';
    }

    @Override
    public VirtualDisk cloneInstance(String masterTenantVid) {
        // Storage and installedInVm are not copied. Both join columns are non-nullable, so both
        // must be set before the clone is persisted. Its id stays null.
        VirtualDisk disk = new VirtualDisk()
            .setUuid(uuid)
            .setMasterTenantVid(masterTenantVid);
        disk.update(this);

        return disk;
    }

    @Override
    public VirtualDisk updateItem(Identifiable newItem) {
        // The cast throws ClassCastException if newItem is not a VirtualDisk.
        update((VirtualDisk) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    private void update(VirtualDisk disk) {
        // Copies the discovered values only; storage, VM, id and masterTenantVid are kept. Updated
        // is reset to now on each call.
        setName(disk.getName())
            .setUuid(disk.getUuid())
            .setAllocatedInKb(disk.getAllocatedInKb())
            .setCapacityInKb(disk.getCapacityInKb())
            .setValid(disk.getValid())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
    }
}
