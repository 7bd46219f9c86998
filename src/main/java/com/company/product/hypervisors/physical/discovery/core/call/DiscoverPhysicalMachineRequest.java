package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;

/**
 * The machine to read again from its host (OS, disks, volumes, NICs, CPUs).
 */
public class DiscoverPhysicalMachineRequest {

    private final PhysicalMachine physicalMachine;

    public DiscoverPhysicalMachineRequest(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }
}
