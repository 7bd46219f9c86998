/*
 * Maps a virtual machine disk to its own table, reusing the shared disk base class and adding a
 * required link to the ProxmoxStorage that holds it.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractVmVirtualDisk;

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

@Entity(name = "ProxmoxVirtualDisk")
@Table(name = "proxmox_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class VirtualDisk extends AbstractVmVirtualDisk<VirtualDisk, VirtualMachine, ProxmoxDiscoveryItem> {
    /**
     * Attribute name of the storage field below, kept as a string.
     */
    public static final String COLUMN_STORAGE               = "storage";

    /**
     * Loaded eagerly together with the disk; the non-null join column means every disk row must
     * reference a storage.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageId", nullable = false)
    @Getter
    @Setter
    private ProxmoxStorage storage;

    /**
     * Gives the generic base class a way to create this concrete type.
     */
    @Override
    protected VirtualDisk newInstance() {
        return new VirtualDisk();
    }
}
