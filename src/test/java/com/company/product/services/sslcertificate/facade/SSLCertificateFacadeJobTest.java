package com.company.product.services.sslcertificate.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @Test
    void anUploadedCertificateIsQueuedAfterTheCallReturns(@TempDir Path dir) throws Exception {
        File certificate = dir.resolve("made-up.crt").toFile();
        File key = dir.resolve("made-up.key").toFile();
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=made-up.example", "CN=made-up.example", certificate.getPath(), key.getPath(), "root");
        HttpClient session = RunningProduct.admin();
        String answer = RunningProduct.upload(session, "SSLCertificateManagement", "installNewCertificate", "[\"\",\"NEW_CERTIFICATE\"]",
            new String[] {"made-up.key", "made-up.crt"}, new byte[][] {Files.readAllBytes(key.toPath()), Files.readAllBytes(certificate.toPath())});
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        String state = "";
        for (int i = 0; i < 60 && !state.contains("SUCCEEDED") && !state.contains("FAILED"); i++) {
            Thread.sleep(500);
            state = call(session, "SSLCertificateManagement", "getInstallQueueState", "null");
        }
        assertTrue(state.contains("SUCCEEDED"), state);
        String queued = call(session, "SSLCertificateManagement", "getQueueCertificateInfo", "null");
        assertTrue(queued.contains("made-up.example"), queued);
        call(session, "SSLCertificateManagement", "updateQueueCertificateType", "[\"SELF_SIGNED\"]");
    }
}
