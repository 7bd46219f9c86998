package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Destroys a VM: on the host and in the inventory, or in the inventory only.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVirtualMachineRequest {

    public enum DESTROY_TYPE {
        FULL,
        INVENTORY_ONLY
    }

    private VirtualMachine virtualMachine;
    private DESTROY_TYPE destroyType = DESTROY_TYPE.FULL;
}
