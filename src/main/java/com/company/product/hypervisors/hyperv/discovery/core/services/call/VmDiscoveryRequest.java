package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * A VM found on a host, to be stored. A refresh of the whole host passes the settings it read for
 * all VMs at once (vmDiscoveryContext) and asks to retry reading the networks of new VMs.
 */
@Getter
public class VmDiscoveryRequest {

    private final HypervDiscoveryItem di;
    private final HypervHost host;
    private final Msvm_ComputerSystem computerSystem;
    private final DateTime timestamp;
    private final VmDiscoveryContext vmDiscoveryContext;
    private final boolean retryToLoadNetworks;

    public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, Msvm_ComputerSystem computerSystem, DateTime timestamp) {
        this(di, host, computerSystem, timestamp, null, false);
    }

    public VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, Msvm_ComputerSystem computerSystem, DateTime timestamp,
                              VmDiscoveryContext vmDiscoveryContext) {
        this(di, host, computerSystem, timestamp, vmDiscoveryContext, true);
    }

    private VmDiscoveryRequest(HypervDiscoveryItem di, HypervHost host, Msvm_ComputerSystem computerSystem, DateTime timestamp,
                               VmDiscoveryContext vmDiscoveryContext, boolean retryToLoadNetworks) {
        this.di = di;
        this.host = host;
        this.computerSystem = computerSystem;
        this.timestamp = timestamp;
        this.vmDiscoveryContext = vmDiscoveryContext;
        this.retryToLoadNetworks = retryToLoadNetworks;
    }
}
