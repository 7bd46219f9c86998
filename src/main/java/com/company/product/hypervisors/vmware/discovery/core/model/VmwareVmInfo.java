package com.company.product.hypervisors.vmware.discovery.core.model;

import lombok.Getter;
import lombok.ToString;

/**
 * How to reach a VM: its MOR id and the connection to the vCenter or ESXi host that manages it.
 */
@Getter
@ToString
public class VmwareVmInfo {
    private final String morId;
    private final VmwareHostInfo hostInfo;

    public VmwareVmInfo(String morId, VmwareHostInfo hostInfo) {
        this.morId = morId;
        this.hostInfo = hostInfo;
    }
}
