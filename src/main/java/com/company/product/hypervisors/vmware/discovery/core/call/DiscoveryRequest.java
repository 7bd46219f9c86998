package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.vmware.vim25.mo.VirtualMachine;
import lombok.Getter;

/**
 * Asks to discover one vSphere VM within a discovery context.
 */
@Getter
public class DiscoveryRequest {
    private final VirtualMachine target;
    private final DiscoveryContext context;

    public DiscoveryRequest(VirtualMachine target, DiscoveryContext context) {
        this.target = target;
        this.context = context;
    }
}
