/*
 * Carries what a transporter ping returned: identity data such as uuid, fingerprint, certificate,
 * version, key, host and OS, plus an optional error category, all set through chained setters.
 */
package com.company.product.services.transporter.core.call;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
public class PingTransporterResponse {
    /**
     * Classifies connection failures across network, certificate, proxy, version and agent causes.
     */
    public enum TRANSPORTER_CONNECTION_ERROR {
        OTHER, HOST_UNREACHABLE, CONNECTION_REFUSED, RESPONSE_ABSENT, CERTIFICATE_NOT_YET_VALID, CERTIFICATE_EXPIRED, CA_CERTIFICATE_ABSENT, CERTIFICATE_CHAIN_FORGED, CERTIFICATE_FORGED, TRANSPORTER_PROXY_TIMEOUT, TRANSPORTER_PROXY_DISCONNECT, TRANSPORTER_PROXY_NOT_SECURE, TRANSPORTER_PROXY_INACCESSIBLE, TRANSPORTER_PROXY_FAIL_AUTHENTICATION, CERTIFICATE_CHANGED, OUT_OF_DATE, NO_INSTALLED_VM_AGENT, COULD_NOT_CONNECT_TO_VM, NEWER_VERSION, ID_ALREADY_EXISTED, DISCONNECTED, INVALID_PASSWORD;
    }
    private String uuid;
    private String fingerprint;
    private String masterPassword;
    private X509Certificate certificate;
    private String version;
    private String key;
    private String host;
    private String os;
    /**
     * Starts null with the no-argument constructor.
     */
    private TRANSPORTER_CONNECTION_ERROR error;
}
