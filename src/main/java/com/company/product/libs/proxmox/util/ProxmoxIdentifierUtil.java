package com.company.product.libs.proxmox.util;

/**
 * Reads the VM id out of a VM identifier. The identifier holds the numeric VM id after the last
 * ':' or '/' when it carries a prefix, followed by '~' and a unique suffix where it has one
 * (the VM uuids, "100~...").
 */
public final class ProxmoxIdentifierUtil {

    private ProxmoxIdentifierUtil() {
    }

    public static String getVmId(String identifier) {
        if (identifier == null) {
            return null;
        }
        int i = Math.max(identifier.lastIndexOf(':'), identifier.lastIndexOf('/'));
        String vmId = identifier.substring(i + 1).trim();
        return vmId.contains("~") ? vmId.substring(0, vmId.indexOf('~')) : vmId;
    }

    public static Long getVmIdAsLong(String identifier) {
        String vmId = getVmId(identifier);
        return vmId == null || vmId.isEmpty() ? null : Long.valueOf(vmId);
    }
}
