/*
 * JPA entity for one network adapter of a VME virtual machine, kept in vme_VirtualNics. Like the
 * disk entity it defers parent, accessibility, condition and discovery item to the owning machine
 * in installedInVm, and identifies itself by MAC address; the attached network is kept only as a
 * name, which the machine gathers in getNetworks.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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
 * Обобщённое описание сетевого адаптера ВМ для хранения в БД.
 */
@Entity(name = "VmeVirtualNic")
@Table(name = "vme_VirtualNics")
@Access(AccessType.FIELD)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeVirtualNic implements VmVirtualNic, DiscoveryItemAware<VmeDiscoveryItem> {

    /**
     * Equal to the disk's constant, since both child entities name their back-reference
     * installedInVm; the machine's virtualNics mappedBy depends on that field name.
     */
    public static final String VM_COLUMN = VmeVirtualDisk.COLUMN_VM;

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
     * Non-null MAC address, which getNicIdentifier returns as the adapter's identifier.
     */
    @Basic
    @Column(name = "Mac", nullable = false)
    String mac;

    /**
     * Network kept only as a name; VmeVirtualMachine.getNetworks collects the non-null names, and
     * getNetwork below returns null.
     */
    @Basic
    @Column(name = "NetworkName")
    String networkName;

    /**
     * Owning side of the machine's virtualNics list, holding the VirtualMachineId foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    VmeVirtualMachine installedInVm;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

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
        // Condition follows the owning machine and cannot be set on the adapter.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Net getNetwork() {
        return null;
    }

    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        // Delegates to the machine, which returns null when it has no host.
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Leaves out installedInVm so printing an adapter does not print its machine.
        return "VmeVirtualNic{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", mac='" + mac + '\'' +
                ", networkName='" + networkName + '\'' +
                '}';
    }

}
