package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.hypervisor.core.AbstractStorageArrayDiscoveryItemService;

import org.springframework.stereotype.Service;

@Service
public class NetAppDiscoveryItemService
        extends AbstractStorageArrayDiscoveryItemService<NetAppDiscoveryItem, StateInfo, NetAppDiscoveryItemServiceException> {

    public NetAppDiscoveryItemService() {
        super("netapp");
    }

    @Override
    protected NetAppDiscoveryItemServiceException newException(Throwable t) {
        return new NetAppDiscoveryItemServiceException(t);
    }
}
