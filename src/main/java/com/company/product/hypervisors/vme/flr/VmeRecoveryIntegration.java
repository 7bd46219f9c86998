/*
 * Finds the VM that a savepoint was taken from, so item recovery can work on it. VMs are looked up
 * by the savepoint's hardware UUID. A single match is returned at once, and several matches are
 * narrowed by a case-insensitive comparison with the savepoint name. The outcome is always logged
 * through the recovery alerter. When no single VM is found, null is returned, and any failure is
 * wrapped in ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.vme.flr;

import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmeRecoveryIntegration implements HypervisorRecoveryIntegration {
    
    @Autowired @Qualifier("VmeVirtualMachineService") private VirtualMachineService virtualMachineService;
    @Autowired @Qualifier("AlerterFlr") private Alerter alerter;

    /**
     * detectSourceVm will find VM -> firstly filter by hw uuid (if present)
     *                             -> secondly filter by vm name (if at least 2 VMs found)
     */
    
    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            
            // by hw uuid
            VmeVirtualMachine vm = null;
            // With no UUID, matching is skipped entirely and null is returned, though the result
            // is still logged.
            String uuid = savepoint.getHwUuid();
            if (uuid != null) {
                List<VmeVirtualMachine> vmList = virtualMachineService.getByUuid(uuid);
                
                // Example: the UUID matches three VMs. If two share the savepoint's name,
                // duplicates are logged and null is returned. If exactly one matches by name, that
                // VM is chosen.
                if (vmList.size() > 1) {
                    
                    // by name
                    String vmNameFromSp = savepoint.getName(); 
                    // With no savepoint name, several UUID matches can't be narrowed, so the
                    // result stays null.
                    if (vmNameFromSp != null) {
                        vmList = vmList.stream()
                                .filter(x -> vmNameFromSp.equalsIgnoreCase(x.getName()))
                                .collect(Collectors.toList());
                        
                        if (vmList.size() == 1) {
                            vm = vmList.get(0);
                        }
                        else if (vmList.size() > 1) {
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }
                    
                }
                else if (vmList.size() == 1) {
                    vm = vmList.get(0);
                }
            }
            
            // Logged for found and not-found alike; each VM detail is null when no VM was picked.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm), vm == null ? null: vm.getName(), vm == null ? null : vm.getPowerState(), vm == null ? null : vm.getCondition());
            return vm;
        }
        catch (Throwable t) {
            // Catching Throwable also turns unchecked errors into the checked exception that
            // callers declare.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
