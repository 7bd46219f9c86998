package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence of this installation does not allow connecting to an MSP.
 */
@EventObject(uuid = "EA088A56FF83FBA079A70A3D581FFA70", id = "msp.st.license.not.supported", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class STLicenseNotSupportedAlarm extends AbstractEvent {

    public STLicenseNotSupportedAlarm(String salesEmail) {
        setL7Title("notification.msp.st.license.not.supported.title");
        setL7Description("notification.msp.st.license.not.supported.text", salesEmail);
    }
}
