/*
 * A JPA entity for a Proxmox VM network interface, stored in proxmox_VirtualNics and cached
 * read-write, with its fields and behaviour from AbstractVmVirtualNic typed to this package's
 * VirtualMachine, Network and ProxmoxDiscoveryItem.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractVmVirtualNic;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "ProxmoxVirtualNic")
@Table(name = "proxmox_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic extends AbstractVmVirtualNic<VirtualNic, VirtualMachine, Network, ProxmoxDiscoveryItem> {

        /**
         * Returns a new, empty VirtualNic for the base class.
         */
        @Override
        protected VirtualNic newInstance() {
                return new VirtualNic();
        }
}
