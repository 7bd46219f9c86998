package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Hyper-V VM to remove, and whether only from the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVirtualMachineRequest {

    /**
     * INVENTORY_ONLY forgets the VM in the inventory; FULL also deletes it on the host.
     */
    public enum DESTROY_TYPE {
        INVENTORY_ONLY,
        FULL
    }

    private VirtualMachine virtualMachine;
    private DESTROY_TYPE destroyType;
}
