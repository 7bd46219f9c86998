package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.services.hypervisor.core.AbstractCloudAccountDiscoveryItemService;

import org.springframework.stereotype.Service;

@Service
public class BackblazeDiscoveryItemService
        extends AbstractCloudAccountDiscoveryItemService<BackblazeDiscoveryItem, BackblazeStateInfo, BackblazeDiscoveryItemServiceException> {

    public BackblazeDiscoveryItemService() {
        super("backblaze");
    }

    @Override
    protected BackblazeDiscoveryItemServiceException newException(Throwable t) {
        return new BackblazeDiscoveryItemServiceException(t);
    }
}
