/*
 * Maps emulated transporter IPs to VM UUIDs, either from explicit registrations in a shared
 * concurrent map or by derivation from a numeric transporter id. transporterIp and
 * transporterVmUuid compute both values from the same id, and biosUuid falls back to reversing an
 * IP to that id when nothing is registered.
 */
package com.company.product.emulation.plugin.universal.transporter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EmulatedVmIdentityRegistry {

    private static final Map<String, String> IP_TO_VM_UUID = new ConcurrentHashMap<>();

    private EmulatedVmIdentityRegistry() {}

    public static void register(String ip, String vmUuid) {
        if (ip != null && vmUuid != null) {
            IP_TO_VM_UUID.put(ip, vmUuid);
        }
    }

    public static void unregister(String ip) {
        if (ip != null) {
            IP_TO_VM_UUID.remove(ip);
        }
    }

    public static void unregisterVm(String vmUuid) {
        if (vmUuid != null) {
            // Removes every IP entry whose value is this UUID.
            IP_TO_VM_UUID.values().removeIf(vmUuid::equals);
        }
    }

    public static String biosUuid(String ip) {
        if (ip == null) {
            return null;
        }
        String registered = IP_TO_VM_UUID.get(ip);
        // A registered UUID takes precedence over the derived one.
        return registered != null ? registered : deriveTransporterVmUuid(ip);
    }

    public static String transporterVmUuid(long id) {
        // Name-based UUID, so the same id always yields the same value.
        return UUID.nameUUIDFromBytes((TRANSPORTER_VM_UUID_SEED + id).getBytes()).toString();
    }

    public static String transporterIp(long id) {
        // For id 300: 300/254 = 1, 1 % 254 = 1 and 1 + 300 % 254 = 47, giving 172.31.1.47.
        return TRANSPORTER_IP_PREFIX + ((id / 254) % 254) + "." + (1 + id % 254);
    }

    // Reverses transporterIp and only accepts addresses that map back to the same IP
    private static String deriveTransporterVmUuid(String ip) {
        if (!ip.startsWith(TRANSPORTER_IP_PREFIX)) {
            return null;
        }
        String[] octets = ip.split("\\.");
        if (octets.length != 4) {
            return null;
        }
        try {
            long id = Long.parseLong(octets[2]) * 254 + (Long.parseLong(octets[3]) - 1);
            return transporterIp(id).equals(ip) ? transporterVmUuid(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final String TRANSPORTER_VM_UUID_SEED = "emu-vmw-tr-vm-";
    private static final String TRANSPORTER_IP_PREFIX = "172.31.";
}
