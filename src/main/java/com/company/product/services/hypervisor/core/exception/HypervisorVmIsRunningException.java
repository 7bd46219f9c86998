package com.company.product.services.hypervisor.core.exception;

public class HypervisorVmIsRunningException extends Exception {

    public HypervisorVmIsRunningException() {
    }

    public HypervisorVmIsRunningException(String message) {
        super(message);
    }

    public HypervisorVmIsRunningException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorVmIsRunningException(Throwable cause) {
        super(cause);
    }
}
