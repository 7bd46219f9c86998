package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * A configuration bundle was imported: when the bundle was made, and whether the import reset
 * the custom state (schedules, jobs' runtime state) of the product.
 */
@Getter
@EventObject(
        uuid = "7A1C3E5F9B2D4F6A8C0E1B3D5F7A9C24",
        id = "mnt001",
        isTransient = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BundleImportFinishedEvent extends AbstractEvent {

    private final DateTime bundleCreated;
    private final boolean resetCustomState;

    public BundleImportFinishedEvent(DateTime bundleCreated, boolean resetCustomState) {
        this.bundleCreated = bundleCreated;
        this.resetCustomState = resetCustomState;
    }
}
