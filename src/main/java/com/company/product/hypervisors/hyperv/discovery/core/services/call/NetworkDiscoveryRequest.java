package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A virtual switch of the host to store, found in the refresh of a discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NetworkDiscoveryRequest {

    private Msvm_VirtualEthernetSwitchSettingData network;
    private RefreshContext refreshContext;
}
