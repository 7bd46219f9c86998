package com.company.product.services.hypervisor.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual disk of a VM, with the columns and rules shared by the disk entities of the hypervisor types; each names
 * its own entity and table and adds its own storage. Its parent, condition, accessibility and discovery item all come
 * from installedInVm. The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Accessors(chain = true)
public abstract class AbstractVmVirtualDisk<T extends AbstractVmVirtualDisk<T, V, D>, V extends Hierarchical & DiscoveryItemAware<D>,
        D extends DiscoveryItem> implements DiscoveryItemAware<D>, VmVirtualDisk, CanAssignToTenant {
    public static final String COLUMN_VM                    = "installedInVm";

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
    @Column(name = "AllocatedInKb", nullable = true)
    private Long allocatedInKb;
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    @Getter
    private V installedInVm;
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

    /**
     * A new instance of the entity's own type.
     */
    protected abstract T newInstance();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return self();
    }

    public T setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
        return self();
    }

    public T setAllocatedInKb(Long allocatedInKb) {
        this.allocatedInKb = allocatedInKb;
        return self();
    }

    public T setInstalledInVm(V installedInVm) {
        this.installedInVm = installedInVm;
        return self();
    }

    public T setValid(Boolean valid) {
        this.valid = valid;
        return self();
    }

    public T setUpdated(DateTime updated) {
        this.updated = updated;
        return self();
    }

    public T setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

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
    public D getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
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
    public T cloneInstance(String masterTenantVid) {
        // Storage and installedInVm are not copied. Both join columns are non-nullable, so both
        // must be set before the clone is persisted. Its id stays null.
        T disk = newInstance()
            .setUuid(uuid)
            .setMasterTenantVid(masterTenantVid);
        disk.update(self());

        return disk;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T updateItem(Identifiable newItem) {
        // The cast throws ClassCastException if newItem is not a disk of this entity's own type.
        update((T) getClass().cast(newItem));
        return self();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    protected void update(T disk) {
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
