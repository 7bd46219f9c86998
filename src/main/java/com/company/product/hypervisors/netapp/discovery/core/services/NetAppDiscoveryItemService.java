package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryItemServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.hypervisor.core.AbstractDiscoveryItemStateService;

import org.springframework.stereotype.Service;

@Service
public class NetAppDiscoveryItemService
        extends AbstractDiscoveryItemStateService<NetAppDiscoveryItem, StateInfo, NetAppDiscoveryItemServiceException> {

    public NetAppDiscoveryItemService() {
        super("netapp.services.discovery.item.status.change", "netapp.services.discovery.item.state.change",
                "netapp.services.discovery.item.state.reset");
    }

    @Override
    protected NetAppDiscoveryItemServiceException newException(Throwable t) {
        return new NetAppDiscoveryItemServiceException(t);
    }

    @Override
    protected void applyEditChanges(NetAppDiscoveryItem di) {
        di.applyEditChanges();
    }
}
