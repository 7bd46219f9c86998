package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to add one VM, known by its MOR id in a datacenter, to the inventory; a replica made by the
 * product is marked as such.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountVirtualMachineRequest {
    private final String morId;
    private final Datacenter datacenter;
    private boolean replica;
    private boolean realtimeReplica;

    public AccountVirtualMachineRequest(String morId, Datacenter datacenter) {
        this.morId = morId;
        this.datacenter = datacenter;
    }
}
