/*
 * Probes an S3-compatible endpoint by reading its TLS certificate and returns the certificate's
 * details for display or pinning, without sending any credentials. CertificateUtils fetches the
 * certificate, CertificateUtils and HttpUtils derive the pinned key and the SHA-256 fingerprint,
 * and S3CompatibleUtils decides the expiry flag and sorts failures by kind. Every failure,
 * including the service's own invalid-endpoint signal, leaves as an
 * S3CompatibleClientServiceException whose message is a localized text chosen from the failure's
 * root cause.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.hypervisors.s3compatible.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleClientServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.net.HttpUtils;

import java.security.cert.X509Certificate;

import org.springframework.stereotype.Service;

@Service
public class S3CompatibleClientService {

    /**
     * Succeeds whenever a certificate can be read, so an expired certificate still yields a
     * response with available set to true and expired set to true. The request supplies only the
     * endpoint, and its name, which appears in the connection-failure message.
     */
    public ConnectS3CompatibleResponseDto connect(ConnectRequest discoveryItem) throws S3CompatibleClientServiceException {
        try {
            final X509Certificate cert = CertificateUtils.getCertificate(discoveryItem.getEndpoint());

            ConnectS3CompatibleResponseDto response = new ConnectS3CompatibleResponseDto();

            // A missing certificate is turned into S3CompatibleInvalidEndpointException, which the
            // catch below maps to the generic connect-failure message.
            if (cert == null) {
                throw new S3CompatibleInvalidEndpointException();
            }

            final String pinnedKey = CertificateUtils.getPinnedKey(cert);
            final String fingerPrint = HttpUtils.getFingerprintSha256(cert);

            // The setters chain, so each one returns the response itself. The expired flag comes
            // from checkValidity against the current time.
            response.setValidFrom(cert.getNotBefore())
                    .setValidTo(cert.getNotAfter())
                    .setSignature(cert.getSignature())
                    .setIssuedBy(cert.getIssuerDN().getName())
                    .setIssuedFor(cert.getSubjectDN().getName())
                    .setSignatureAlgorithmId(cert.getSigAlgOID())
                    .setPublicKey(cert.getPublicKey().getEncoded())
                    .setVersionNumber(String.valueOf(cert.getVersion()))
                    .setCertificateSignatureAlgorithm(cert.getSigAlgName())
                    .setExpired(S3CompatibleUtils.isCertificateExpired(cert));
            response.setFingerprint(fingerPrint)
                    .setPinnedKey(pinnedKey)
                    .setAvailable(true);

            return response;

        } catch (Throwable t) {
            // Classification works on the innermost cause, so a wrapped connection error or HTTP
            // error text is still recognized.
            Throwable rootCause = Utils.getRootCause(t);

            // Order matters: connection errors are checked first, then the service's own
            // invalid-endpoint signal, then 401 and 403 text in the message, and anything else
            // falls through to a generic message that carries the cause's description.
            if (Utils.isConnectionException(rootCause)) {
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.internet.connection", discoveryItem.getName()));
            } else if (rootCause instanceof S3CompatibleInvalidEndpointException) {
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.services.inventory.connect.fail"));
            } else if (S3CompatibleUtils.isNotAuthorizedException(rootCause)) {
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.credentials.incorrect"));
            } else if (S3CompatibleUtils.isInsufficientPermissionsException(rootCause)) {
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.insufficient.permissions"));
            } else {
                throw new S3CompatibleClientServiceException(Lang.get("notification.error63.text", Utils.getDescription(rootCause)));
            }
        }
    }
}
