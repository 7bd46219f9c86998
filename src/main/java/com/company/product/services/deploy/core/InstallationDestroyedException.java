package com.company.product.services.deploy.core;

/**
 * A failed installation left the host without a working installation (the old one was already
 * removed).
 */
public class InstallationDestroyedException extends Exception {

    public InstallationDestroyedException(String message) {
        super(message);
    }

    public InstallationDestroyedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Whether the throwable or one of its causes is an InstallationDestroyedException.
     */
    public static boolean isInChain(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof InstallationDestroyedException) {
                return true;
            }
        }
        return false;
    }
}
