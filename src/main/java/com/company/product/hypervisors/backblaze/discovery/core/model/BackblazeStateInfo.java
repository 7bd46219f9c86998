package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Tracks current state of {@link BackblazeDiscoveryItem discovery item} during its refresh/discovery process.
 */
@Entity(name = "backblazeDiStateInfo")
@Table(name = "backblaze_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeStateInfo extends AbstractValueDiscoveryItemStateInfo<BackblazeStateInfo> {

    public static BackblazeStateInfo createAfterInitialCreationState() {
        return new BackblazeStateInfo().toInitialCreationState();
    }

    @Override
    protected BackblazeStateInfo newInstance() {
        return new BackblazeStateInfo();
    }
}
