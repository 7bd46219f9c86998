package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Refresh status, state and pending change of an HPE Nimble discovery item.
 */
@Entity(name = "hpeNimbleDiStateInfo")
@Table(name = "nimble_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleStateInfo extends AbstractValueDiscoveryItemStateInfo<HpeNimbleStateInfo> {

    public static HpeNimbleStateInfo createAfterInitialCreationState() {
        return new HpeNimbleStateInfo().toInitialCreationState();
    }

    @Override
    protected HpeNimbleStateInfo newInstance() {
        return new HpeNimbleStateInfo();
    }
}
