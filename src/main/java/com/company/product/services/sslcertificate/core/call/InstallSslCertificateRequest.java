/*
 * Carries the files and password for an SSL certificate install as an asynchronous request. Lombok
 * generates getters and chained setters, so every field can be replaced after construction.
 * Equality ignores the parent request's state.
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.i18n.RenderingUtils;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class InstallSslCertificateRequest extends AsyncSupportedRequest {
    private File privateKeyFile;
    private String privateKeyPassword;
    private File certificateFile;
    private File intermediateCertificateFile;


    /**
     * Arguments are stored as given, with no check for existence or readability of the files.
     */
    public InstallSslCertificateRequest(File privateKeyFile, @N String privateKeyPassword, File certificateFile,
                                        @N File intermediateCertificateFile) {
        this.privateKeyFile = privateKeyFile;
        this.privateKeyPassword = privateKeyPassword;
        this.certificateFile = certificateFile;
        this.intermediateCertificateFile = intermediateCertificateFile;
    }

    @Override
    public String toString() {
        return "InstallSSLCertificateRequest{\nprivateKeyFile="
                + (privateKeyFile != null ? privateKeyFile.getName() : "<empty file>")
                + "privateKeyPassword=" + RenderingUtils.obfuscate(privateKeyPassword)
                + "certificateFile=" + (certificateFile != null ? certificateFile.getName() : "<empty file>")
                + "intermediateCertificateFile="
                + (intermediateCertificateFile != null ? intermediateCertificateFile.getName() : "<empty file>")
                + "}";
    }
}
