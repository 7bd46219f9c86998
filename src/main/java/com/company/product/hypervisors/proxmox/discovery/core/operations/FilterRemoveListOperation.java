package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractSparingFilterRemoveListOperation;

import org.springframework.stereotype.Component;

@Component("ProxmoxFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractSparingFilterRemoveListOperation {

    public FilterRemoveListOperation() {
        super("proxmox");
    }
}
