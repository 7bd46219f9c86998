package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registers itself with {@link EmulatedVsphereClientFactory} and supplies the in-memory
 * inventory for hosts that have a VMware discovery item. The inventory is built once per host
 * and cached in {@link EmulatedVsphereState}.
 */
@Service
public class EmulatedVsphereInventoryProvider implements EmulatedVsphereClientFactory.InventoryProvider {

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    @Autowired
    private EmulatedVsphereInventoryBuilder inventoryBuilder;

    /**
     * Registers at bean initialization. Until then, the factory treats every host as not emulated.
     */
    @PostConstruct
    public void register() {
        EmulatedVsphereClientFactory.register(this);
    }

    @Override
    public EmuInventory inventoryForHost(String host) {
        VmwareDiscoveryItem di;
        try {
            di = vmwareDiscoveryItemService.getByHost(host);
        } catch (VmwareDiscoveryItemServiceException e) {
            throw new IllegalStateException("Emulator mode: cannot resolve VMware discovery item for " + host, e);
        }
        if (di == null) {
            return null; // not an emulated host -> caller falls back to a real connection
        }
        // Built once per host, then cached. Later changes to the discovery item are not picked up
        // until the host is invalidated or the state is reset.
        return EmulatedVsphereState.getOrBuild(host, () -> inventoryBuilder.build(di));
    }
}
