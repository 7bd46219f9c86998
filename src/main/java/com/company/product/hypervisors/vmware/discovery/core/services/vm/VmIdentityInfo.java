package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import lombok.Getter;
import lombok.ToString;

import java.util.Collections;
import java.util.List;

/**
 * What identifies a vSphere VM across refreshes: its names and MOR id, its BIOS and instance
 * UUIDs, where its files are, its guest and hardware version, its MAC addresses and the product's
 * own UUID written into its extra configuration.
 */
@Getter
@ToString
public class VmIdentityInfo {
    private final String name;
    private final String morId;
    private final String hwUuid;
    private final String instanceUuid;
    private final String locationId;
    private final String vmPathName;
    private final String guestId;
    private final String version;
    private final List<String> macAddresses;
    private final String customUuid;
    private final boolean ftEnabled;

    public VmIdentityInfo(String name, String morId, String hwUuid, String instanceUuid, String locationId,
            String vmPathName, String guestId, String version, List<String> macAddresses, String customUuid,
            boolean ftEnabled) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.instanceUuid = instanceUuid;
        this.locationId = locationId;
        this.vmPathName = vmPathName;
        this.guestId = guestId;
        this.version = version;
        this.macAddresses = macAddresses;
        this.customUuid = customUuid;
        this.ftEnabled = ftEnabled;
    }

    /**
     * The identity of a VM whose configuration could not be read: only its name and MOR id.
     */
    public static VmIdentityInfo empty(String name, String morId) {
        return new VmIdentityInfo(name, morId, null, null, null, null, null, null, Collections.emptyList(), null, false);
    }
}
