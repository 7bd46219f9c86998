package com.company.product.services.ransomware.run.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        id = "rd7",
        uuid = "547E3287A2A34575A04DB93941A144A0",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class RansomwareScanRunningEvent extends AbstractEvent {
    public RansomwareScanRunningEvent(String name) {
        // Title takes no arguments; name appears only in the description.
        setL7Title("services.ransomware.scan.running.title");
        setL7Description("services.ransomware.scan.running.text", name);
    }
}
