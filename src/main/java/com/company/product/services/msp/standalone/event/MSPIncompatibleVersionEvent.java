package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP runs a product version this tenant cannot work with.
 */
@EventObject(uuid = "2B18E5891C78E6D9722A1664F630FFF9", id = "msp.incompatible.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MSPIncompatibleVersionEvent extends AbstractEvent {

    public MSPIncompatibleVersionEvent(String mspHost) {
        setL7Title("notification.msp.incompatible.version.title", mspHost);
        setL7Description("notification.msp.incompatible.version.text", mspHost);
    }
}
