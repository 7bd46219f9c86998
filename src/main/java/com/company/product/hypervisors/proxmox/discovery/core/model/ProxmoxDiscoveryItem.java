/*
 * Persists Proxmox discovery items in the proxmox_DiscoveryItems table, with StateInfo as the
 * state type of the generic base, and gives that base a factory for new instances of this concrete
 * class.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractHostDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Field access lets Hibernate read and write fields directly, bypassing getters and setters.
 */
@Entity
@Table(name = "proxmox_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxDiscoveryItem extends AbstractHostDiscoveryItem<ProxmoxDiscoveryItem, StateInfo> {

    @Override
    protected ProxmoxDiscoveryItem newInstance() {
        // Returns a new, empty entity that has not been persisted yet.
        return new ProxmoxDiscoveryItem();
    }
}
