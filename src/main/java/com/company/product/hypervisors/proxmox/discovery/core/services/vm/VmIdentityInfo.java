package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What identifies a Proxmox VM: its name, SMBIOS UUID, VM generation id and NIC MAC addresses.
 */
@Getter
@AllArgsConstructor
public class VmIdentityInfo {

    private final String name;
    private final String uuid;
    private final String vmGenId;
    private final List<String> macAddresses;
}
