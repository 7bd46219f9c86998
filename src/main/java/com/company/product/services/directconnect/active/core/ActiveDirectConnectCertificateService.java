/*
 * Supplies the X.509 certificate that the active direct-connect proxy presents, and its SHA-256
 * fingerprint. getSslCertificate chooses a keystore. When WebUtils reports APR in use, it reads a
 * dedicated keystore file under tomcat/cert, first building it through generateKeyStore if the
 * file is absent. Otherwise it reads the first platform keystore path. generateKeyStore assembles
 * the dedicated keystore from the server certificate, the private key and, when usable, the CA
 * file, while holding the CertificateMaterialLock monitor. printKeyStoreInfo only logs a diagnosis
 * of a given keystore and returns nothing.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectCertificateService {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    /**
     * Any failure is wrapped in ActiveDirectConnectServiceException. That includes a missing
     * "tomcat" alias, where getCertificateChain returns null and indexing it throws, and a first
     * chain entry that is not X.509. Element 0 of the chain is the leaf certificate that is
     * returned.
     */
    @RunAsMasterTenant
    public X509Certificate getSslCertificate() throws ActiveDirectConnectServiceException {
        try {
            final boolean isUsingApr = WebUtils.isUsingApr();
            // generateKeyStore is synchronized, so concurrent first calls rebuild one after
            // another. Passing true here also incurs its 3-second pause, even though the file is
            // already absent.
            if (isUsingApr && !new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
                generateKeyStore(true);
            }
            final String keyStorePath = isUsingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[0];

            final KeyStore keyStore = CertificateUtils.loadKeyStoreQuiesced(keyStorePath, null);
            final Certificate[] certificates = keyStore.getCertificateChain("tomcat");
            return (X509Certificate) certificates[0];
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * Works in three phases. It optionally deletes the old file and pauses, then creates the
     * keystore under the CertificateMaterialLock monitor, then polls every 3 seconds until the
     * file exists. Failures in the delete phase are only logged. Unchecked exceptions from the
     * creation phase propagate to the caller. The final loop waits until the file appears or the
     * thread is interrupted.
     */
    public synchronized void generateKeyStore(boolean deleteOld) throws InterruptedException {

        alerter.l7info("service.active.dc.cert.ks.gen", deleteOld);
        try {
            if (deleteOld) {
                File file = new File("tomcat/cert/.msp_active_proxy_keystore");
                // The old keystore file is removed at once, so it is rebuilt below from the
                // current certificate files.
                file.delete();
                alerter.l7info("service.active.dc.cert.ks.deleted");
                // An InterruptedException from this sleep is caught by the Throwable handler below
                // and only logged, so it does not propagate from this phase.
                Thread.sleep(3000);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        synchronized (CertificateMaterialLock.get()) {
            // The CA path is used only when isUsableIssuerChain accepts the server certificate,
            // key and CA file together; otherwise caCertPath is null.
            String caCertPath = CertificateUtils.isUsableIssuerChain(
                    new File(PlatformConstants.CERT_SERVER[0]),
                    new File(PlatformConstants.CERT_SERVER_PRIVATE[0]),
                    new File(PlatformConstants.CERT_SERVER_CA[0])) ? PlatformConstants.CERT_SERVER_CA[0] : null;

            CertificateUtils.createKeyStoreWith(
                    "tomcat",
                    "KEYSTORE_PASSWORD_PLACEHOLDER",
                    "tomcat/cert/.msp_active_proxy_keystore",
                    PlatformConstants.CERT_SERVER[0],
                    PlatformConstants.CERT_SERVER_PRIVATE[0],
                    null,
                    caCertPath
            );
        }

        File keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        while (!keyStoreFile.exists()) {
            Thread.sleep(3000);
            keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        }
        alerter.l7info("service.active.dc.cert.ks.gen-ed", "tomcat/cert/.msp_active_proxy_keystore", keyStoreFile.exists());
    }

    /**
     * Hashes the leaf certificate's encoding with SHA-256 and renders each of the 32 bytes as two
     * uppercase hex digits followed by a colon. For example, bytes 0x0A, 0xFF become "0A:FF:". A
     * full digest gives 96 characters before trimming.
     */
    public String getFingerprint() throws CertificateEncodingException, NoSuchAlgorithmException,
            ActiveDirectConnectServiceException {

        final X509Certificate cert = getSslCertificate();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(cert.getEncoded());
        StringBuilder hexString = new StringBuilder();

        for (byte b : digest) {
            hexString.append(String.format("%02X:", b));
        }
        // Drops the trailing colon, giving 95 characters. The digest is never empty, so the length
        // stays positive.
        return hexString.substring(0, hexString.length() - 1);
    }

    /**
     * Examines only the first alias that is a key entry. It logs one outcome: no key entry, no
     * chain, a single certificate with whether it is self-signed, the first failing signature
     * link, or success. Every failure, including an expired or not-yet-valid certificate thrown by
     * checkValidity, is caught by the outer handler and logged through alerter.error.
     */
    public void printKeyStoreInfo(KeyStore ks) {
        try {
            String keyAlias = null;
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    keyAlias = alias;
                    break;
                }
            }

            if (keyAlias == null) {
                alerter.l7info("service.active.dc.check.keystore.no.private.key");
                return;
            }

            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null || chain.length == 0) {
                alerter.l7info("service.active.dc.check.keystore.no.certificate.chain");
                return;
            }

            // The typed copy throws ArrayStoreException if any entry is not X.509, and the outer
            // catch logs it.
            X509Certificate[] xchain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            X509Certificate leaf = xchain[0];
            if (xchain.length == 1) {
                boolean selfSigned = CertificateUtils.isSelfSigned(leaf);
                alerter.l7info("service.active.dc.check.keystore.only.one.cert", selfSigned);
                return;
            }

            // Certificate i must verify against the public key of certificate i+1, so the last
            // certificate's own signature is never checked. For example, a chain of 3 checks leaf
            // against intermediate, then intermediate against root.
            for (int i = 0; i < xchain.length - 1; i++) {
                final X509Certificate subject = xchain[i];
                final X509Certificate issuer = xchain[i + 1];
                try {
                    subject.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    alerter.l7info("service.active.dc.check.keystore.verification.failed",
                            subject.getSubjectX500Principal(), issuer.getSubjectX500Principal());
                    return;
                }
            }

            // Validity dates are checked only after every signature link has verified.
            for (X509Certificate cert : xchain) {
                cert.checkValidity();
            }

            alerter.l7info("service.active.dc.check.keystore.verification.ok");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
