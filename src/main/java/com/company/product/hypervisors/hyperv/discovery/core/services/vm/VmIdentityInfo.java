package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What identifies a Hyper-V VM: its name, instance id, the BIOS and chassis identifiers of its
 * settings, the configuration version and the MAC addresses of its NICs.
 */
@Getter
@AllArgsConstructor
public class VmIdentityInfo {

    private final String name;
    private final String uuid;
    private final String biosGuid;
    private final String biosSerialNumber;
    private final String chassisAssetTag;
    private final String chassisSerialNumber;
    private final Long version;
    private final List<String> macAddresses;
}
