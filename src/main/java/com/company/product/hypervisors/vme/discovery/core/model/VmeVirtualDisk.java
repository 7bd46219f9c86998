/*
 * JPA entity for one virtual disk of a VME virtual machine, kept in vme_VirtualDisks with a
 * read-write second-level cache. Parent, accessibility, condition and discovery item are not
 * stored here; they are read through the owning VmeVirtualMachine in installedInVm, and setting
 * the condition is refused. The owning machine sums capacityInKb and allocatedInKb over its disks
 * and gathers their storage names.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Обобщённое описание диска ВМ для хранения в БД.
 */
@Entity(name = "VmeVirtualDisk")
@Table(name = "vme_VirtualDisks")
@Access(AccessType.FIELD)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeVirtualDisk implements DiscoveryItemAware<VmeDiscoveryItem>, VmVirtualDisk {

    /**
     * Собственное поле таблицы для связи с ВМ.
     */
    public static final String COLUMN_VM = "installedInVm";

    /**
     * Filled by the database identity column on insert, so it is null until the disk is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    /**
     * Added into VmeVirtualMachine.getCapacityKb, which skips nulls; allocatedInKb feeds
     * getAllocatedKb the same way.
     */
    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    Long allocatedInKb;

    /**
     * Optional; VmeVirtualMachine.getStorages drops null names and merges duplicates across disks.
     */
    @Basic
    @Column(name = "StorageName")
    String storageName;

    @Basic
    @Column(name = "DeviceDisplayName")
    String deviceDisplayName;

    /**
     * Owning side of the machine's virtualDisks list: this field sets the VirtualMachineId foreign
     * key, and its name must stay equal to COLUMN_VM because the machine's mappedBy refers to it.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    VmeVirtualMachine installedInVm;

    @Basic
    @Column(name = "Valid", nullable = false)
    Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public String getDiskIdentifier() {
        // The disk is identified by its uuid column, not by the database id.
        return getUuid();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition is always taken from the owning machine, so setting it on a disk is refused.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isValid() {
        // Unboxes the stored flag; the column is non-null, so a loaded row carries a value.
        return valid;
    }

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Leaves out installedInVm so that printing a disk does not print its machine.
        return "VmeVirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", storageName='" + storageName + '\'' +
                ", deviceDisplayName='" + deviceDisplayName + '\'' +
                ", valid=" + valid +
                ", updated=" + updated +
                '}';
    }
}
