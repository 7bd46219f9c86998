package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The host computer system to store, found in the refresh of a discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostDiscoveryRequest {

    private Msvm_ComputerSystem computerSystem;
    private RefreshContext refreshContext;
}
