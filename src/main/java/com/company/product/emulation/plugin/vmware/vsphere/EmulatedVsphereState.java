package com.company.product.emulation.plugin.vmware.vsphere;

import com.vmware.vim25.ManagedObjectReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Holds the per-host in-memory vSphere inventories, kept globally so a reset clears them all.
 */
public final class EmulatedVsphereState {

    private static final Map<String, EmuInventory> INVENTORIES = new ConcurrentHashMap<>();

    private EmulatedVsphereState() {
    }

    public static EmuInventory getOrBuild(String hostKey, Supplier<EmuInventory> builder) {
        // computeIfAbsent runs the builder at most once per key, even when called concurrently. A
        // builder returning null stores nothing, so the next call retries. The builder must not
        // modify this map.
        return INVENTORIES.computeIfAbsent(hostKey, key -> builder.get());
    }

    public static EmuInventory inventory(String hostKey) {
        return INVENTORIES.get(hostKey);
    }

    /**
     * The next getOrBuild for this host builds a fresh inventory.
     */
    public static void invalidate(String hostKey) {
        INVENTORIES.remove(hostKey);
    }

    /**
     * The VM of the MoRef value in any of the inventories, or null when none holds it.
     */
    public static EmuObject findVm(String morId) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(morId);
        for (EmuInventory inventory : INVENTORIES.values()) {
            EmuObject vm = inventory.resolve(mor);
            if (vm != null) {
                return vm;
            }
        }
        return null;
    }

    public static void reset() {
        INVENTORIES.clear();
    }
}
