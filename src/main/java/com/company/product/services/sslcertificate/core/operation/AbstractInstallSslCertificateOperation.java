package com.company.product.services.sslcertificate.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.CustomCatalina;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Shared steps of installing a web UI SSL certificate, whether at once or queued for later: the
 * checks of the uploaded key and certificates, the rewrite of the web server configuration and the
 * roll back of a failed install.
 */
public abstract class AbstractInstallSslCertificateOperation {

    /**
     * Serialises every change of the live certificate files, across all install operations.
     */
    protected static final Object INSTALL_LOCK = new Object();

    /**
     * The Certificate element of the web server configuration and its chain file attribute.
     */
    private static final Pattern CERTIFICATE_ELEMENT = Pattern.compile("<Certificate\\b[^>]*>", Pattern.DOTALL);
    private static final Pattern CHAIN_ATTRIBUTE = Pattern.compile("\\s+certificateChainFile=\"[^\"]*\"");

    protected final Alerter alerter;
    protected final GenericResolver gr;
    protected final SslCertificateService sslCertificateService;
    protected final MspConnectionService mspConnectionService;

    /**
     * The uploaded certificates that the last check left out of the chain; read under INSTALL_LOCK
     * right after assertValidParameters.
     */
    private List<X509Certificate> discardedCertificates = new ArrayList<>();

    protected AbstractInstallSslCertificateOperation(Alerter alerter, GenericResolver gr, SslCertificateService sslCertificateService,
                                                     MspConnectionService mspConnectionService) {
        this.alerter = alerter;
        this.gr = gr;
        this.sslCertificateService = sslCertificateService;
        this.mspConnectionService = mspConnectionService;
    }

    public abstract void run(InstallSslCertificateRequest request) throws SslCertificateServiceException;

    /**
     * Checks the uploaded files and builds the chain to install: the certificate that matches the
     * private key, followed by its issuers in signing order, taken from the certificate file and the
     * intermediate file. Certificates that are not part of that chain are left out.
     *
     * @throws SslCertificateServiceException when a file is missing or unreadable, the key is
     *                                        encrypted with another password, no certificate
     *                                        matches the key, or the certificate is not valid now
     */
    protected CertificateChain assertValidParameters(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        if (request.getPrivateKeyFile() == null || !request.getPrivateKeyFile().isFile()) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.private.key.missing"));
        }
        if (request.getCertificateFile() == null || !request.getCertificateFile().isFile()) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.missing"));
        }

        final PrivateKey privateKey;
        try {
            String password = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
            privateKey = CertificateUtils.readPrivateKey(request.getPrivateKeyFile(), password, new Boolean[1]);
        } catch (Throwable t) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.private.key.invalid", Utils.getDescription(t)));
        }

        final List<X509Certificate> certificates = new ArrayList<>();
        try {
            certificates.addAll(CertificateUtils.readCertificates(request.getCertificateFile()));
            if (request.getIntermediateCertificateFile() != null && request.getIntermediateCertificateFile().isFile()) {
                certificates.addAll(CertificateUtils.readCertificates(request.getIntermediateCertificateFile()));
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.invalid", Utils.getDescription(t)));
        }
        if (certificates.isEmpty()) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.missing"));
        }

        X509Certificate leaf = null;
        for (X509Certificate certificate : certificates) {
            if (matches(certificate.getPublicKey(), privateKey)) {
                leaf = certificate;
                break;
            }
        }
        if (leaf == null) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.key.mismatch"));
        }
        try {
            leaf.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.expired", leaf.getNotAfter()));
        } catch (CertificateNotYetValidException e) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.certificate.not.yet.valid", leaf.getNotBefore()));
        }

        // follow the issuers from the leaf up; a self-signed certificate ends the chain
        List<X509Certificate> remaining = new ArrayList<>(certificates);
        remaining.remove(leaf);
        List<X509Certificate> issuers = new ArrayList<>();
        X509Certificate current = leaf;
        while (!CertificateUtils.isSelfSigned(current)) {
            X509Certificate issuer = findIssuer(current, remaining);
            if (issuer == null) {
                break;
            }
            issuers.add(issuer);
            remaining.remove(issuer);
            current = issuer;
        }
        discardedCertificates = remaining;
        return new CertificateChain(leaf, issuers);
    }

    /**
     * Logs the uploaded certificates that the last check left out of the chain.
     */
    protected void logDiscardedCertificates(CertificateChain chain) {
        for (X509Certificate certificate : discardedCertificates) {
            alerter.l7warn("sslcertificate.certificate.discarded",
                    certificate.getSubjectX500Principal().getName(), chain.getLeaf().getSubjectX500Principal().getName());
        }
        discardedCertificates = new ArrayList<>();
    }

    protected String getDescription(Throwable t) {
        return Utils.getDescription(t);
    }

    /**
     * Points the Certificate element of the web server configuration at the CA chain file, or
     * removes the chain file from it for null.
     */
    protected void updateConfig(File configFile, @N String caCertPathRelative) throws Exception {
        String source = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
        Matcher matcher = CERTIFICATE_ELEMENT.matcher(source);
        StringBuilder result = new StringBuilder();
        boolean found = false;
        while (matcher.find()) {
            found = true;
            String element = CHAIN_ATTRIBUTE.matcher(matcher.group()).replaceAll("");
            if (caCertPathRelative != null) {
                int end = element.endsWith("/>") ? element.length() - 2 : element.length() - 1;
                element = element.substring(0, end).stripTrailing() + " certificateChainFile=\"" + caCertPathRelative + "\""
                        + element.substring(end);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(element));
        }
        matcher.appendTail(result);
        if (!found) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.config.no.certificate", configFile.getAbsolutePath()));
        }
        CertificateUtils.writeFileAtomically(configFile, result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts the snapshotted files back and makes the secure connector load the certificate it had
     * before. Failures are logged: the original failure is the one reported.
     */
    protected void rollback(SslCertificateTransaction transaction, CustomCatalina catalina,
                            CustomCatalina.SslCertificateState certificateState) {
        try {
            if (!transaction.rollback()) {
                return;
            }
            if (certificateState.certificateFile() != null && certificateState.keystoreFile() == null) {
                catalina.replaceAprSecureConnector(certificateState.certificateChainFile());
            } else {
                catalina.replaceSecureConnector();
            }
            alerter.l7info("sslcertificate.install.rolled.back");
        } catch (Throwable t) {
            alerter.l7error("sslcertificate.install.rollback.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Removes the backups of the transaction, logging any that had to be kept.
     */
    protected void cleanup(SslCertificateTransaction transaction) {
        try {
            List<String> kept = transaction.cleanup();
            if (!kept.isEmpty()) {
                alerter.l7warn("sslcertificate.install.backups.kept", String.join(", ", kept));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static @N X509Certificate findIssuer(X509Certificate certificate, List<X509Certificate> candidates) {
        for (X509Certificate candidate : candidates) {
            if (!candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                continue;
            }
            try {
                certificate.verify(candidate.getPublicKey());
                return candidate;
            } catch (GeneralSecurityException | RuntimeException e) {
                // not signed by this one
            }
        }
        return null;
    }

    private static boolean matches(PublicKey publicKey, PrivateKey privateKey) {
        if (!publicKey.getAlgorithm().equals(privateKey.getAlgorithm())) {
            return false;
        }
        String algorithm = switch (privateKey.getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            case "DSA" -> "SHA256withDSA";
            default -> privateKey.getAlgorithm();
        };
        try {
            byte[] probe = new byte[32];
            new SecureRandom().nextBytes(probe);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
