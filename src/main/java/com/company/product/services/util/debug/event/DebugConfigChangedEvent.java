package com.company.product.services.util.debug.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.debug.model.DebugConfig;

import lombok.Getter;

/**
 * The debug configuration changed; carries the new one.
 */
@Getter
@EventObject(
        uuid = "3B7D9E1F5A2C4D6E8F0A1B3C5D7E9F12",
        id = "dbg001",
        isTransient = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class DebugConfigChangedEvent extends AbstractEvent {

    private final DebugConfig debugConfig;

    public DebugConfigChangedEvent(DebugConfig debugConfig) {
        this.debugConfig = debugConfig;
    }
}
