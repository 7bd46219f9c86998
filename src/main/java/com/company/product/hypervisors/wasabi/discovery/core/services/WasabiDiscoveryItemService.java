package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.hypervisor.core.AbstractCloudAccountDiscoveryItemService;

import org.springframework.stereotype.Service;

@Service
public class WasabiDiscoveryItemService
        extends AbstractCloudAccountDiscoveryItemService<WasabiDiscoveryItem, StateInfo, WasabiDiscoveryItemServiceException> {

    public WasabiDiscoveryItemService() {
        super("wasabi");
    }

    @Override
    protected WasabiDiscoveryItemServiceException newException(Throwable t) {
        return new WasabiDiscoveryItemServiceException(t);
    }
}
