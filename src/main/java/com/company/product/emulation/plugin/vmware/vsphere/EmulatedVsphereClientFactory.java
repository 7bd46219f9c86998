package com.company.product.emulation.plugin.vmware.vsphere;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.mo.EmulatedServiceInstances;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;

/**
 * Turns a host into a vSphere connection in emulator mode: it serves a
 * {@link ServiceInstance} backed by the in-memory {@link EmuInventory} for the host, or null
 * when the host is not emulated.
 */
public final class EmulatedVsphereClientFactory {

    /**
     * Supplies the in-memory inventory for an emulated host, or null when the host is not
     * emulated. Registered by {@link EmulatedVsphereInventoryProvider}.
     */
    public interface InventoryProvider {
        EmuInventory inventoryForHost(String host);
    }

    /**
     * Volatile, so a provider registered during startup is visible to request threads. While it is
     * null, every host counts as not emulated.
     */
    private static volatile InventoryProvider provider;

    private EmulatedVsphereClientFactory() {
    }

    public static void register(InventoryProvider inventoryProvider) {
        provider = inventoryProvider;
    }

    /**
     * Returns a vSphere {@link ServiceInstance} for the host, or null when the host is not
     * emulated so the caller falls back to a real connection. The inventory is served through
     * an {@link EmulatedVsphereDispatcher}.
     */
    public static ServiceInstance createIfEmulated(String host, Integer port, String username, String password)
            throws RemoteException {
        EmuInventory inventory = inventoryIfEmulated(host);
        if (inventory == null) {
            return null;
        }
        // A null port defaults to 443, the standard HTTPS port.
        int resolvedPort = port == null ? VmwareUtils.DEFAULT_PORT : port;
        return EmulatedServiceInstances.create(host, resolvedPort, username, password,
                new EmulatedVsphereDispatcher(inventory));
    }

    /**
     * Returns the emulator inventory for the host, or null when emulator mode is not active
     * or does not cover the host.
     */
    public static EmuInventory inventoryIfEmulated(String host) {
        // Read once into a local variable, so a concurrent register cannot swap the provider
        // between the null check and the call.
        InventoryProvider current = provider;
        return current == null ? null : current.inventoryForHost(host);
    }
}
