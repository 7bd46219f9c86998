package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence of the MSP does not allow managing remote tenants.
 */
@EventObject(uuid = "F45BDDE39C405E4A7F3BFA57BCDB622D", id = "msp.license.not.supported", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspLicenseNotSupportedAlarm extends AbstractEvent {

    public MspLicenseNotSupportedAlarm(String salesEmail) {
        setL7Title("notification.msp.license.not.supported.title");
        setL7Description("notification.msp.license.not.supported.text", salesEmail);
    }
}
