package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * More units are in use than the licence has.
 */
@EventObject(uuid = "B0F3A8E20E52942DA2394F709271ABAA", id = "license.not.enough.units", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasNotEnoughUnitsAlarm extends AbstractEvent {

    public LicenseHasNotEnoughUnitsAlarm(List<ProtectedUsageLimitInfo> limits) {
        setL7Title("notification.license.not.enough.units.title");
        setL7Description("notification.license.not.enough.units.text", limits.stream().map(l -> l.getUnitType() + " " + l.getUsed() + "/" + l.getLimit()).collect(Collectors.joining(", ")));
    }
}
