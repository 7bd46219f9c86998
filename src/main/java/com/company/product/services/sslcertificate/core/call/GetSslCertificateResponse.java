package com.company.product.services.sslcertificate.core.call;


import com.company.product.constants.CommonConstants;

import java.security.cert.X509Certificate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The details of an installed certificate. Equality and hash include the settable fingerprint.
 */
@Getter
@EqualsAndHashCode
@Accessors(chain = true)
public class GetSslCertificateResponse {
    private final String issuedTo;
    private final String issuedBy;
    private final String serialNumber;
    private final DateTime notBefore;
    private final DateTime notAfter;
    private final X509Certificate cert;
    @Setter
    private String fingerprint;
    /**
     * The kind of certificate queued to replace this one.
     */
    @Setter
    private CommonConstants.QUEUE_CERTIFICATE_TYPE queueCertificateType;

    public GetSslCertificateResponse(String issuedTo,
                                          String issuedBy,
                                          String serialNumber,
                                          DateTime notBefore,
                                          DateTime notAfter,
                                          X509Certificate cert,
                                          String fingerprint) {
        this.issuedTo = issuedTo;
        this.issuedBy = issuedBy;
        this.serialNumber = serialNumber;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.cert = cert;
        this.fingerprint = fingerprint;
    }

    @Override
    public String toString() {
        // Appends the certificate's own string form, so the output holds the whole certificate and
        // not only the fields above.
        return "GetSSLCertificateResponse{\nIssued to='" + issuedTo + "',\n Serial number=" + serialNumber
                + ",\n Fingerprint=" + fingerprint + ",\n Issued by='" + issuedBy + "',\n Not before='" + notBefore
                + "',\n Not after='" + notAfter + "',\n Raw data='" + cert + "'}";
    }
}
