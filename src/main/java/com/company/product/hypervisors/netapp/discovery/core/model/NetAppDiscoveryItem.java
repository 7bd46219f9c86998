package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.model.AbstractStorageArrayDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A NetApp ONTAP storage system added to the inventory.
 */
@Entity
@Table(name = "netapp_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetAppDiscoveryItem extends AbstractStorageArrayDiscoveryItem<NetAppDiscoveryItem, StateInfo> {
}
