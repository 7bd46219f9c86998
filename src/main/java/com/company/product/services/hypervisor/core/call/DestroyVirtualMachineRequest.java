package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Destroys a virtual machine on its hypervisor. With createVolatileObjectOnFailure a VM that
 * could not be destroyed is recorded for a later cleanup.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyVirtualMachineRequest extends AsyncSupportedRequest {
    private SourceItem virtualMachine;
    private boolean createVolatileObjectOnFailure;

    public DestroyVirtualMachineRequest(SourceItem virtualMachine) {
        this.virtualMachine = virtualMachine;
    }
}
