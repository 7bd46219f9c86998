package com.company.product.updater.updates;

import com.company.product.PlatformConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the server certificate and its chain file in step at startup: when the server certificate
 * file carries the intermediate certificates after its own and the chain file (ca.crt) is missing
 * or empty, the intermediates are written to the chain file, where the web server reads them.
 */
public final class ReconcileSslCertificateChain {

    private ReconcileSslCertificateChain() {
    }

    /**
     * Any failure is logged and swallowed, so this never stops startup.
     */
    public static void run() {
        final Logger logger = LogManager.getLogger("Main");
        try {
            File serverCertificate = new File(PlatformConstants.CERT_SERVER[0]);
            File chain = new File(PlatformConstants.CERT_SERVER_CA[0]);
            if (!serverCertificate.isFile() || (chain.isFile() && chain.length() > 0)) {
                return;
            }
            List<Certificate> certificates = new ArrayList<>(readCertificates(serverCertificate));
            if (certificates.size() < 2) {
                return;
            }
            StringBuilder pem = new StringBuilder();
            for (Certificate certificate : certificates.subList(1, certificates.size())) {
                pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
            }
            Files.writeString(chain.toPath(), pem.toString(), StandardCharsets.US_ASCII);
            logger.info("Wrote " + (certificates.size() - 1) + " chain certificates of " + serverCertificate.getPath() + " to " + chain.getPath());
        } catch (Throwable t) {
            logger.warn("Cannot reconcile the SSL certificate chain", t);
        }
    }

    private static Collection<? extends Certificate> readCertificates(File file) throws Exception {
        byte[] content = Files.readAllBytes(file.toPath());
        return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(content));
    }
}
