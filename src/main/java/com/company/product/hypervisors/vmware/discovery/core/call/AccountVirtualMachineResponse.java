package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import lombok.Getter;

/**
 * The VM added to the inventory, and why its discovery was cut short (null when it was not).
 */
@Getter
public class AccountVirtualMachineResponse {
    private final VirtualMachine vm;
    private final VmDiscoverySkipReason skipReason;

    public AccountVirtualMachineResponse(VirtualMachine vm, VmDiscoverySkipReason skipReason) {
        this.vm = vm;
        this.skipReason = skipReason;
    }
}
