package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stores one VM as vCenter reports it, within a discovery context.
 */
@Getter
@AllArgsConstructor
public class DiscoverVmRequest {

    private final com.vmware.vim25.mo.VirtualMachine vmwareVm;
    private final DiscoveryContext context;
}
