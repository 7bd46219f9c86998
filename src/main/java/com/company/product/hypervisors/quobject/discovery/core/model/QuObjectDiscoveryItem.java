/*
 * Persistent discovery record that adds two lists of region strings to the shared object-storage
 * discovery item. Hibernate reads and writes the fields directly and keeps rows in a read-write
 * second-level cache. Lombok adds getters, chained setters, and equals/hashCode that also cover
 * superclass state.
 */
package com.company.product.hypervisors.quobject.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractObjectStorageDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Accessors(chain = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "quObject_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class QuObjectDiscoveryItem extends AbstractObjectStorageDiscoveryItem<QuObjectDiscoveryItem, QuObjectStateInfo> {

    /**
     * Each string is stored as a row of a separate collection table, linked back through
     * DiscoveryItemId.
     */
    @ElementCollection
    @CollectionTable(name = "quObject_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regions;

    /**
     * This list has its own table instead of sharing the regions table, so the two lists load and
     * change independently.
     */
    @ElementCollection
    @CollectionTable(name = "quObject_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regionsPrevious;
}
