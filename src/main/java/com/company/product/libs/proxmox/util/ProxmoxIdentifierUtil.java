package com.company.product.libs.proxmox.util;

/**
 * Reads the VM id out of a VM identifier. The identifier ends with the numeric VM id, after the
 * last ':' or '/' when it carries a prefix.
 */
public final class ProxmoxIdentifierUtil {

    private ProxmoxIdentifierUtil() {
    }

    public static String getVmId(String identifier) {
        if (identifier == null) {
            return null;
        }
        int i = Math.max(identifier.lastIndexOf(':'), identifier.lastIndexOf('/'));
        return identifier.substring(i + 1).trim();
    }

    public static Long getVmIdAsLong(String identifier) {
        String vmId = getVmId(identifier);
        return vmId == null || vmId.isEmpty() ? null : Long.valueOf(vmId);
    }
}
