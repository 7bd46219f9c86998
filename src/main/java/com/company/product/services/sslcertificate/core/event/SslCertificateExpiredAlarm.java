package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "79F09D7E3B20CDAA1CDAB915C04629DF",
        id = "sslcertificate.certificate.expired",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslCertificateExpiredAlarm extends AbstractEvent {

    /**
     * The end of the certificate's validity is the argument of the description.
     */
    public SslCertificateExpiredAlarm(DateTime notAfter) {
        setL7Title("event.sslcertificate.certificate.expired.title");
        setL7Description("event.sslcertificate.certificate.expired.text", notAfter);
    }
}
