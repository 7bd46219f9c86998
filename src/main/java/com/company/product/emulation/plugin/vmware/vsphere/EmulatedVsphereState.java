package com.company.product.emulation.plugin.vmware.vsphere;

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

    public static void reset() {
        INVENTORIES.clear();
    }
}
