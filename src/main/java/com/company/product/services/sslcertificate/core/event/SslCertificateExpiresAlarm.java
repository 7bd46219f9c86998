package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "F19795D55F6C936A6C197290133BCEEB",
        id = "sslcertificate.certificate.expires",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SslCertificateExpiresAlarm extends AbstractEvent {

    /**
     * The end of the certificate's validity is the argument of the description.
     */
    public SslCertificateExpiresAlarm(DateTime notAfter) {
        setL7Title("event.sslcertificate.certificate.expires.title");
        setL7Description("event.sslcertificate.certificate.expires.text", notAfter);
    }
}
