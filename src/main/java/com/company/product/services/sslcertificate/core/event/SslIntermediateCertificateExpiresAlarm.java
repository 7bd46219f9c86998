package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "9F8DBCCDB0424D57A4364F4C0455379E",
        id = "sslcertificate.intermediate.certificate.expires",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslIntermediateCertificateExpiresAlarm extends AbstractEvent {

    /**
     * The end of the certificate's validity is the argument of the description.
     */
    public SslIntermediateCertificateExpiresAlarm(DateTime notAfter) {
        setL7Title("event.sslcertificate.intermediate.certificate.expires.title");
        setL7Description("event.sslcertificate.intermediate.certificate.expires.text", notAfter);
    }
}
