package com.company.product.hypervisors.vmware.discovery.core.services.call;

import lombok.Getter;

/**
 * What the discovery of a VM's devices found: the result for its disks, whether it has an NVDIMM
 * controller or module, and whether it is a vSphere Cluster Services VM.
 */
@Getter
public class UpdateVmDevicesResponse {
    private final UpdateVmDisksResponse disksUpdateResponse;
    private final boolean hasNvdimmController;
    private final boolean hasNvdimmModule;
    private final boolean vClsVm;

    public UpdateVmDevicesResponse(UpdateVmDisksResponse disksUpdateResponse, boolean hasNvdimmController,
            boolean hasNvdimmModule, boolean vClsVm) {
        this.disksUpdateResponse = disksUpdateResponse;
        this.hasNvdimmController = hasNvdimmController;
        this.hasNvdimmModule = hasNvdimmModule;
        this.vClsVm = vClsVm;
    }
}
