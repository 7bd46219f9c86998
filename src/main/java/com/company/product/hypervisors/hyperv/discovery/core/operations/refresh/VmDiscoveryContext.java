package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Settings read once for all VMs of a host, by instance id; a null map means each VM reads its
 * own.
 */
@Getter
@AllArgsConstructor
public class VmDiscoveryContext {

    private final Map<String, Msvm_MemorySettingData> memorySettingDataMap;
    private final Map<String, CIM_EthernetPortAllocationSettingData> ethernetPortAllocationSettingDataMap;
}
