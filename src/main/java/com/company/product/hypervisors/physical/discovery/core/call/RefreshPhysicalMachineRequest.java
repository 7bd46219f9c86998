package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.request.AbstractRequest;

/**
 * Refreshes one physical machine.
 */
public class RefreshPhysicalMachineRequest extends AbstractRequest {

    private final PhysicalMachine physicalMachine;

    public RefreshPhysicalMachineRequest(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }
}
