package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "9DF636D5775E387AAB84DFF25F84DBA4",
        id = "sslcertificate.intermediate.certificate.expired",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslIntermediateCertificateExpiredAlarm extends AbstractEvent {

    /**
     * The end of the certificate's validity is the argument of the description.
     */
    public SslIntermediateCertificateExpiredAlarm(DateTime notAfter) {
        setL7Title("event.sslcertificate.intermediate.certificate.expired.title");
        setL7Description("event.sslcertificate.intermediate.certificate.expired.text", notAfter);
    }
}
