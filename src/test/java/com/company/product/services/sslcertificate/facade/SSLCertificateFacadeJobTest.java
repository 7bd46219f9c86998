package com.company.product.services.sslcertificate.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The web server's certificate: no installation runs or waits, the dismissed states stay absent, and the type of the certificate that
 * replaces the current one is chosen.
 */
class SSLCertificateFacadeJobTest {

    @Test
    void noCertificateInstallationRuns() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "SSLCertificateManagement", "getInstallState", "null").contains("\"result\":{\"state\":\"ABSENT\"}"));
        assertTrue(call(session, "SSLCertificateManagement", "getInstallQueueState", "null").contains("\"result\":{\"state\":\"ABSENT\"}"));
        assertTrue(call(session, "SSLCertificateManagement", "dismissState", "null").contains("\"type\":\"rpc\""));
        assertTrue(call(session, "SSLCertificateManagement", "getInstallState", "null").contains("\"result\":{\"state\":\"ABSENT\"}"));
    }

    @Test
    void queueCertificateTypeIsChosen() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "SSLCertificateManagement", "updateQueueCertificateType", "[\"NEW_CERTIFICATE\"]").contains("\"type\":\"rpc\""));
        assertTrue(call(session, "SSLCertificateManagement", "getQueueCertificateType", "null").contains("\"result\":\"NEW_CERTIFICATE\""));
        call(session, "SSLCertificateManagement", "updateQueueCertificateType", "[\"SELF_SIGNED\"]");
        assertTrue(call(session, "SSLCertificateManagement", "getQueueCertificateType", "null").contains("\"result\":\"SELF_SIGNED\""));
    }
}
