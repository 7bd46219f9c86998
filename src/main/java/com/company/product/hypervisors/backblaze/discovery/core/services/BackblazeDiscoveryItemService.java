package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Service;

@Service
public class BackblazeDiscoveryItemService
        extends AbstractDiscoveryItemStateService<BackblazeDiscoveryItem, BackblazeStateInfo, BackblazeDiscoveryItemServiceException> {

    public BackblazeDiscoveryItemService() {
        super("backblaze.services.discovery.item.status.change", "backblaze.services.discovery.item.state.change",
                "backblaze.services.discovery.item.state.reset");
    }

    @Override
    protected BackblazeDiscoveryItemServiceException newException(Throwable t) {
        return new BackblazeDiscoveryItemServiceException(t);
    }

    @Override
    protected void applyEditChanges(BackblazeDiscoveryItem di) {
        di.applyEditChanges();
    }
}
