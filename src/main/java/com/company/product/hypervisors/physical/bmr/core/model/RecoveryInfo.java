package com.company.product.hypervisors.physical.bmr.core.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * One bare metal recovery session, kept in the ephemeral data store: the booted machine's
 * transporter, what to recover onto it, and how the recovery went. The recovery thread and the
 * requests of the booted machine share the same instance, so state fields are volatile.
 */
@Getter
@Setter
public class RecoveryInfo {

    public enum STATE {
        CREATED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    private final String sessionUuid;
    private final TransporterHostInfo transporterHostInfo;
    private volatile STATE state;
    private String backupObjectVid;
    private String backupObjectName;
    private String savepointVid;
    /**
     * Source disk identifier to the target disk of the booted machine.
     */
    private Map<String, String> disksMapping;
    private volatile AbstractEvent lastEvent;
    private volatile DateTime executionStartTime;
    private volatile DateTime executionEndTime;
    private volatile BmrProgressListener progressListener;

    public RecoveryInfo(STATE state, String sessionUuid, TransporterHostInfo transporterHostInfo) {
        this.state = state;
        this.sessionUuid = sessionUuid;
        this.transporterHostInfo = transporterHostInfo;
    }

    public boolean isRunning() {
        return STATE.RUNNING == state;
    }
}
