package com.company.product.services.deploy.core;

public class InstallationDestroyedException extends Exception {

    public InstallationDestroyedException() {
    }

    public InstallationDestroyedException(String message) {
        super(message);
    }

    public InstallationDestroyedException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstallationDestroyedException(Throwable cause) {
        super(cause);
    }
}
