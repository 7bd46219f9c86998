package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * State of a discovery item. The explicit entity name means queries must use "hypervDiStateInfo".
 */
@Entity(name = "hypervDiStateInfo")
@Table(name = "hyperv_DiscoveryItemsStateInfo")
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
