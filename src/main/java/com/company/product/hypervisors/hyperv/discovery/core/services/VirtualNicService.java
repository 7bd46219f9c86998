package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.Hierarchical;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Reads the network adapters of a Hyper-V VM into its stored virtual NICs.
 */
@Service("HypervVirtualNicService")
public class VirtualNicService {
    /**
     * CIM resource type of an Ethernet adapter, the one that carries the MAC address.
     */
    private static final int RESOURCE_TYPE_ETHERNET_ADAPTER = 10;


    /**
     * Replaces the VM's NICs with the adapters the VM has now: a stored NIC with the same instance
     * id keeps its row (and its network), adapters no longer present are dropped.
     */
    public void update(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp) throws HypervException {
        if (vm.getVirtualNics() == null) {
            vm.setVirtualNics(new ArrayList<>());
        }
        List<VirtualNic> found = new ArrayList<>();

        for (Msvm_EthernetPortAllocationSettingData port : hypervVm.getEthernetPortSettingData()) {
            if (port.getResourceType() == null || port.getResourceType() != RESOURCE_TYPE_ETHERNET_ADAPTER) {
                continue;
            }
            VirtualNic nic = findOrCreate(vm, port.getInstanceID());
            nic.setName(port.getElementName()).setMac(port.getAddress());
            nic.setCondition(Hierarchical.CONDITION.NORMAL);
            found.add(nic);
        }

        Iterator<VirtualNic> stored = vm.getVirtualNics().iterator();
        while (stored.hasNext()) {
            if (!found.contains(stored.next())) {
                stored.remove();
            }
        }
        for (VirtualNic nic : found) {
            if (!vm.getVirtualNics().contains(nic)) {
                vm.getVirtualNics().add(nic);
            }
        }
    }

    private VirtualNic findOrCreate(VirtualMachine vm, String uuid) {
        for (VirtualNic nic : vm.getVirtualNics()) {
            if (uuid.equals(nic.getUuid())) {
                return nic;
            }
        }
        return new VirtualNic().setInstalledInVm(vm).setUuid(uuid);
    }
}
