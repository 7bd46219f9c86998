package com.company.product.hypervisors.vmware.discovery.core.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The fault tolerance configuration of a VM as the inventory keeps it: the VM's role in its FT
 * pair, its own instance UUID and the instance UUIDs of all VMs of the pair.
 */
@Getter
@Setter
public class FaultToleranceConfigInfo {

    public enum ROLE {
        PRIMARY,
        SECONDARY
    }

    private ROLE role;
    private String instanceUuid;
    private String[] instanceUuids;
}
