package com.company.product.hypervisors.vmware.job.run.action.dataCopy.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import lombok.Getter;

/**
 * The VM a transporter runs as, found in the inventory: the VM, the discovery item it belongs to,
 * and how to connect to that item's host.
 */
@Getter
public class ResolveTransporterVmResponse {
    private final VirtualMachine virtualMachine;
    private final VmwareDiscoveryItem discoveryItem;
    private final VmwareHostInfo hostInfo;

    public ResolveTransporterVmResponse(VirtualMachine virtualMachine, VmwareDiscoveryItem discoveryItem,
            VmwareHostInfo hostInfo) {
        this.virtualMachine = virtualMachine;
        this.discoveryItem = discoveryItem;
        this.hostInfo = hostInfo;
    }
}
