/*
 * Immutable request holding a certificate type, private key, certificate and intermediate files,
 * plus the key password; Lombok supplies getters, equality and an all-argument constructor in
 * field order.
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.constants.CommonConstants;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class InstallWebUiSslCertificateRequest {
    private final CommonConstants.QUEUE_CERTIFICATE_TYPE type;
    private final File privateKeyFile;
    private final File certificateFile;
    private final File intermediateFile;
    /**
     * Kept out of toString so printing a request never shows the password, though equals and
     * hashCode still compare it.
     */
    @ToString.Exclude
    private final String privateKeyPassword;
}
