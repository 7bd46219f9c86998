package com.company.product.hypervisors.azure.discovery.core.model;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Refresh status, state and pending change of an Azure discovery item.
 */
@Entity(name = "azureDiStateInfo")
@Table(name = AzureConstants.TABLE_DISCOVERY_ITEM_STATE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AzureStateInfo extends AbstractValueDiscoveryItemStateInfo<AzureStateInfo> {

    public static AzureStateInfo createAfterInitialCreationState() {
        return new AzureStateInfo().toInitialCreationState();
    }

    @Override
    protected AzureStateInfo newInstance() {
        return new AzureStateInfo();
    }
}
