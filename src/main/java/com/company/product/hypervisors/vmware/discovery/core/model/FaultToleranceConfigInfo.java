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

    public boolean isPrimary() {
        return ROLE.PRIMARY == role;
    }

    /**
     * The instance UUID of the primary VM of the pair: the VM's own for the primary, otherwise the
     * first of the pair's UUIDs, which vSphere lists primary first; null when not known.
     */
    public String getPrimaryInstanceUuid() {
        if (isPrimary()) {
            return instanceUuid;
        }
        return instanceUuids == null || instanceUuids.length == 0 ? null : instanceUuids[0];
    }
}
