package com.company.product.api.services.sslcertificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SSLCertificateDto {

    private String issuedTo;
    private String issuedBy;
    private String serialNumber;
    private DateTime notAfter;
    private DateTime notBefore;
    private long expireDays;
    private DateTime serverTime;
    private String fingerprint;
    private String queueCertificateType;
}
