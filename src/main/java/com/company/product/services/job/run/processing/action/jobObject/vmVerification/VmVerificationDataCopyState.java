package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

/**
 * Action state of a VM verification: the identifier of the VM that the verification's data copy
 * created, so it can be checked and removed afterwards.
 */
public class VmVerificationDataCopyState {
    private final String createdVirtualMachineIdentifier;

    public VmVerificationDataCopyState(String createdVirtualMachineIdentifier) {
        this.createdVirtualMachineIdentifier = createdVirtualMachineIdentifier;
    }

    public String getCreatedVirtualMachineIdentifier() {
        return createdVirtualMachineIdentifier;
    }
}
