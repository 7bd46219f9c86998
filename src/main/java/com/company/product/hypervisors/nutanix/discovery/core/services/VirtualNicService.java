package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse;
import com.company.product.services.core.dao.GenericResolver;

import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the NICs of a VM as Prism reports them and merges them into the VM's stored NICs. A NIC is
 * known by its MAC address, which Prism keeps for the life of the NIC.
 */
@Service("NutanixVirtualNicService")
public class VirtualNicService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetworkService networkService;

    /**
     * The NICs of the VM, not yet stored; each is tied to its network when the inventory knows it.
     */
    public CollectNicsResponse collect(GetDtoUhuraVmConfigDTO nutanixVm, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            CollectNicsResponse response = new CollectNicsResponse();
            if (nutanixVm.getVmNics() == null) {
                return response;
            }
            for (GetDtoAcropolisVMNicSpecDTO nicSpec : nutanixVm.getVmNics()) {
                if (nicSpec.getMacAddress() == null) {
                    continue;
                }
                Network network = null;
                if (nicSpec.getNetworkUuid() != null) {
                    List<Network> networks = networkService.getByUuid(discoveryItem, nicSpec.getNetworkUuid());
                    network = networks.isEmpty() ? null : networks.getFirst();
                }
                VirtualNic nic = new VirtualNic()
                        .setName(nicSpec.getMacAddress())
                        .setUuid(nicSpec.getMacAddress())
                        .setMac(nicSpec.getMacAddress())
                        .setVlanTag(nicSpec.getVlanId())
                        .setNetwork(network);
                response.getNicList().add(nic);
            }
            return response;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Makes the stored NICs of the VM those given: NICs already stored (by MAC) take the new values,
     * new ones are added and the others removed. Runs in the caller's transaction.
     */
    public void update(VirtualMachine vm, List<VirtualNic> nics, DateTime timestamp) throws NutanixDiscoveryServiceException {
        try {
            if (vm.getVirtualNics() == null) {
                vm.setVirtualNics(new ArrayList<>());
            }
            Map<String, VirtualNic> stored = new HashMap<>();
            for (VirtualNic nic : vm.getVirtualNics()) {
                stored.put(nic.getMac(), nic);
            }
            List<VirtualNic> result = new ArrayList<>(nics.size());
            for (VirtualNic nic : nics) {
                VirtualNic target = stored.remove(nic.getMac());
                if (target == null) {
                    target = nic;
                } else {
                    target.updateItem(nic);
                    target.setNetwork(nic.getNetwork());
                }
                target.setInstalledInVm(vm).setUpdated(timestamp);
                result.add(target);
            }
            // With orphan removal, the NICs left out of the list are deleted on flush.
            vm.getVirtualNics().clear();
            vm.getVirtualNics().addAll(result);
            for (VirtualNic nic : result) {
                gr.save(nic);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
