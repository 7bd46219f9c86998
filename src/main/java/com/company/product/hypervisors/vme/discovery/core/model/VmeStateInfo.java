/*
 * VME variant of the generic discovery-item state info, mapped to vme_DiscoveryItemsStateInfo
 * under the entity name vmeDiStateInfo.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "vmeDiStateInfo")
@Table(name = "vme_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeStateInfo extends AbstractDiscoveryItemStateInfo<VmeStateInfo> {

    /**
     * Creates a blank instance and applies the base class's initial creation state to it.
     */
    public static VmeStateInfo createAfterInitialCreationState() {
        return new VmeStateInfo().toInitialCreationState();
    }

    /**
     * Supplies this concrete type to the generic base's instance hook.
     */
    @Override
    protected VmeStateInfo newInstance() {
        return new VmeStateInfo();
    }
}
