package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractStorageArrayDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An HPE Nimble storage array added to the inventory.
 */
@Entity
@Table(name = "nimble_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleDiscoveryItem extends AbstractStorageArrayDiscoveryItem<HpeNimbleDiscoveryItem, HpeNimbleStateInfo> {
}
