package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualEthernetCard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the network adapters of a VM as vSphere reports them.
 */
@Service("VmwareVirtualNicService")
public class VirtualNicService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates, updates and removes the VM's adapters so that they match the devices reported, each
     * found by its device key. An adapter's network is the network of the datacenter that vSphere
     * names in the adapter's summary.
     */
    public void update(Datacenter dc, VirtualMachine vm, List<VirtualEthernetCard> nics, Map<Integer, VirtualController> controllers)
            throws VirtualNicServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Map<Integer, VirtualNic> existing = new HashMap<>();
            for (VirtualNic nic : vm.getVirtualNics()) {
                existing.put(nic.getIdentifier(), nic);
            }
            Set<Integer> reported = new HashSet<>();
            for (VirtualEthernetCard device : nics) {
                reported.add(device.getKey());
                VirtualNic nic = existing.get(device.getKey());
                if (nic == null) {
                    nic = new VirtualNic().setInstalledInVm(vm).setIdentifier(device.getKey());
                    vm.getVirtualNics().add(nic);
                }
                String label = device.getDeviceInfo() != null ? device.getDeviceInfo().getLabel() : null;
                String networkName = device.getDeviceInfo() != null ? device.getDeviceInfo().getSummary() : null;
                Network network = networkName == null || dc == null ? null
                        : gr.getSingleByAttribute(Network.class, null, "datacenter", dc, "name", networkName);
                nic.setName(label != null ? label : "Network adapter " + device.getKey())
                        .setMac(device.getMacAddress())
                        .setNetwork(network)
                        .setUpdated(now);
                nic.setCondition(Hierarchical.CONDITION.NORMAL);
            }
            vm.getVirtualNics().removeIf(nic -> !reported.contains(nic.getIdentifier()));
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }
}
