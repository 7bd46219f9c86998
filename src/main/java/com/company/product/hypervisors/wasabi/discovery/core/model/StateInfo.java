package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Tracks current state of {@link WasabiDiscoveryItem discovery item} during its refresh/discovery process.
 */
@Entity(name = "wasabiDiStateInfo")
@Table(name = "wasabi_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo extends AbstractValueDiscoveryItemStateInfo<StateInfo> {

    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo().toInitialCreationState();
    }

    @Override
    protected StateInfo newInstance() {
        return new StateInfo();
    }
}
