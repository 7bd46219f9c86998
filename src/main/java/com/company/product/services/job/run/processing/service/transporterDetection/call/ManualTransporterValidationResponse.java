package com.company.product.services.job.run.processing.service.transporterDetection.call;

/**
 * Outcome of probing from a manually chosen transporter: whether it answered, whether it reached
 * the host and whether it reached the other transporter.
 */
public class ManualTransporterValidationResponse {
    private final boolean fromTransporterAvailable;
    private final boolean hostAccessAvailable;
    private final boolean toTransporterAccessAvailable;

    public ManualTransporterValidationResponse(boolean fromTransporterAvailable, boolean hostAccessAvailable,
                                               boolean toTransporterAccessAvailable) {
        this.fromTransporterAvailable = fromTransporterAvailable;
        this.hostAccessAvailable = hostAccessAvailable;
        this.toTransporterAccessAvailable = toTransporterAccessAvailable;
    }

    public boolean isFromTransporterAvailable() {
        return fromTransporterAvailable;
    }

    public boolean isHostAccessAvailable() {
        return hostAccessAvailable;
    }

    public boolean isToTransporterAccessAvailable() {
        return toTransporterAccessAvailable;
    }

    @Override
    public String toString() {
        return "transporter available: " + fromTransporterAvailable + ", host access: " + hostAccessAvailable
                + ", transporter access: " + toTransporterAccessAvailable;
    }
}
