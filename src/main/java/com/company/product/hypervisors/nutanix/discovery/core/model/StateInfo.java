package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The explicit entity name means queries must use "nutanixDiStateInfo", not the class name.
 */
@Entity(name = "nutanixDiStateInfo")
@Table(name = "nutanix_DiscoveryItemsStateInfo")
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
