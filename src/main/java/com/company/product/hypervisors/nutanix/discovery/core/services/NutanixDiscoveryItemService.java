package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Service;

/**
 * Keeps the state of Nutanix discovery items.
 */
@Service
public class NutanixDiscoveryItemService
        extends AbstractDiscoveryItemStateService<NutanixDiscoveryItem, StateInfo, NutanixDiscoveryServiceException> {

    public NutanixDiscoveryItemService() {
        super("nutanix.services.discovery.item.status.change", "nutanix.services.discovery.item.state.change1",
                "nutanix.services.discovery.item.state.change2");
    }

    @Override
    protected NutanixDiscoveryServiceException newException(Throwable t) {
        return new NutanixDiscoveryServiceException(t);
    }

    @Override
    protected void applyEditChanges(NutanixDiscoveryItem di) {
        di.applyEditChanges();
    }
}
