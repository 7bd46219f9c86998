package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractStorageArrayDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An HPE 3PAR storage array added to the inventory.
 */
@Entity
@Table(name = "hpe3par_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParDiscoveryItem extends AbstractStorageArrayDiscoveryItem<Hpe3ParDiscoveryItem, StateInfo> {
}
