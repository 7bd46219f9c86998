package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Service;

@Service
public class Hpe3ParDiscoveryItemService
        extends AbstractDiscoveryItemStateService<Hpe3ParDiscoveryItem, StateInfo, Hpe3ParDiscoveryItemServiceException> {

    public Hpe3ParDiscoveryItemService() {
        super("hpe3par.services.discovery.item.status.change", "hpe3par.services.discovery.item.state.change",
                "hpe3par.services.discovery.item.state.reset");
    }

    @Override
    protected Hpe3ParDiscoveryItemServiceException newException(Throwable t) {
        return new Hpe3ParDiscoveryItemServiceException(t);
    }

    @Override
    protected void applyEditChanges(Hpe3ParDiscoveryItem di) {
        di.applyEditChanges();
    }
}
