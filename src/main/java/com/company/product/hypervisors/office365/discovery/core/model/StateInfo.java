package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The explicit entity name means queries must use "office365DiStateInfo", not the class name.
 */
@Entity(name = "office365DiStateInfo")
@Table(name = "office365_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo extends AbstractDiscoveryItemStateInfo<StateInfo> {

    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo().toInitialCreationState();
    }

    @Override
    protected StateInfo newInstance() {
        return new StateInfo();
    }
}
