package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to destroy a VM; how far the destruction goes is told by its type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVirtualMachineRequest {

    public enum DESTROY_TYPE {
        /**
         * The VM leaves the inventory only; it stays on its host.
         */
        INVENTORY_ONLY
    }

    private VirtualMachine virtualMachine;
    private DESTROY_TYPE destroyType;
}
