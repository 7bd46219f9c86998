/*
 * Checked exception that VmeTransporterHostService uses to wrap failures of its queries, built
 * from a message, a cause, or both.
 */
package com.company.product.hypervisors.vme.transporter.core;

public class VmeTransporterHostServiceException extends Exception {
    public VmeTransporterHostServiceException(final String message) {
        super(message);
    }

    public VmeTransporterHostServiceException(final Throwable t) {
        super(t);
    }

    public VmeTransporterHostServiceException(final String message, final Throwable t) {
        super(message, t);
    }
}
