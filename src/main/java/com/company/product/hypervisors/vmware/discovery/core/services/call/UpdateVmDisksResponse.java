package com.company.product.hypervisors.vmware.discovery.core.services.call;

import lombok.Getter;

/**
 * What the discovery of a VM's disks found about whether the product can process the VM.
 */
@Getter
public class UpdateVmDisksResponse {

    /**
     * Whether the VM can be processed, judged from its disks.
     */
    public enum VM_DISKS_NOT_SUPPORTED {
        SUPPORTED,
        ALL_INDEPENDENT_OR_RDM_PHYSICAL,
        ALL_TOO_LARGE_AND_LOW_HOST_VERSION,
        ONE_DISK_AT_PMEM_DATASTORE
    }

    /**
     * What is wrong with some, but not all, of the VM's disks.
     */
    public enum VM_DISKS_WARNING {
        NONE,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }

    private final VM_DISKS_NOT_SUPPORTED vmSupported;
    private final VM_DISKS_WARNING vmWarning;

    public UpdateVmDisksResponse(VM_DISKS_NOT_SUPPORTED vmSupported, VM_DISKS_WARNING vmWarning) {
        this.vmSupported = vmSupported;
        this.vmWarning = vmWarning;
    }
}
