/*
 * JPA entity with a read-write cache that adds only two factory hooks to its generic base: a
 * starting instance for newly created items and a supplier of fresh instances.
 */
package com.company.product.hypervisors.quobject.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Tracks current state of {@link QuObjectDiscoveryItem discovery item} during its refresh/discovery process.
 */
@Entity(name = "quObjectDiStateInfo")
@Table(name = "quObject_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class QuObjectStateInfo extends AbstractValueDiscoveryItemStateInfo<QuObjectStateInfo> {

    /**
     * Called when a discovery item is first created. It returns whatever toInitialCreationState
     * yields on a brand-new instance.
     */
    public static QuObjectStateInfo createAfterInitialCreationState() {
        return new QuObjectStateInfo().toInitialCreationState();
    }

    /**
     * Gives the generic base a new object of this concrete type, which the base cannot build from
     * its type parameter alone.
     */
    @Override
    protected QuObjectStateInfo newInstance() {
        return new QuObjectStateInfo();
    }
}
