package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Service;

@Service
public class WasabiDiscoveryItemService
        extends AbstractDiscoveryItemStateService<WasabiDiscoveryItem, StateInfo, WasabiDiscoveryItemServiceException> {

    public WasabiDiscoveryItemService() {
        super("wasabi.services.discovery.item.status.change", "wasabi.services.discovery.item.state.change",
                "wasabi.services.discovery.item.state.reset");
    }

    @Override
    protected WasabiDiscoveryItemServiceException newException(Throwable t) {
        return new WasabiDiscoveryItemServiceException(t);
    }

    @Override
    protected void applyEditChanges(WasabiDiscoveryItem di) {
        di.applyEditChanges();
    }
}
