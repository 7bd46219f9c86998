package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Refresh status, state and pending change of an HPE 3PAR or NetApp discovery item.
 */
@Entity(name = "hpe3parDiStateInfo")
@Table(name = "hpe3par_DiscoveryItemsStateInfo")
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
