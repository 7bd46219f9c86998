package com.company.product.libs.office365.services.graph.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A client certificate an app registration signs in with: its name, the PKCS#12 bytes and the
 * password that opens them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CertificateInfo {

    private String certificateName;

    private byte[] certificateData;

    private String password;
}
