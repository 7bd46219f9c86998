/*
 * Records a transporter reachability result: when it was taken, whether the transporter answered,
 * and an optional connection error. The factories fix the time and the flag, and setters may
 * change all three later. The class does no locking itself but exposes a per-instance lock for
 * callers to synchronize on.
 */
package com.company.product.services.transporter.discovery.dto;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

import org.joda.time.DateTime;

public class AliveStatus {
    private final Object LOCK = new Object();
    private DateTime when;
    private Boolean available;
    private TransporterConstants.TRANSPORTER_CONNECTION_ERROR error;

    public static AliveStatus alive(DateTime when) {
        return new AliveStatus(when, true);
    }

    public static AliveStatus dead(DateTime when) {
        return new AliveStatus(when, false);
    }

    private AliveStatus(DateTime when, Boolean available) {
        this.when = when;
        this.available = available;
    }

    public void setWhen(DateTime when) {
        this.when = when;
    }

    public DateTime getWhen() {
        return when;
    }

    /**
     * Status is ready once a DateTime has been assigned.
     */
    public Boolean isReady() {
        // Looks only at the time, not at the flag: dead(now) is ready just as alive(now) is, while
        // alive(null) is not.
        return when != null;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Boolean getAvailable() {
        return available;
    }


    public void setError(TransporterConstants.TRANSPORTER_CONNECTION_ERROR error) {
        this.error = error;
    }

    public TransporterConstants.TRANSPORTER_CONNECTION_ERROR getError() {
        return error;
    }

    public Object getLOCK() {
        return LOCK;
    }
}
