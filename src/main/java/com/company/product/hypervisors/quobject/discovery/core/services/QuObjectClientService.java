/*
 * Probes an endpoint's certificate and copies its details into a response marked available:
 * validity dates, issuer, subject, signature, algorithm id and name, encoded public key, version,
 * SHA-256 fingerprint and pinned key. Every failure, including the endpoint checks thrown inside
 * the try, ends as a QuObjectClientServiceException. Its localized message is chosen from the
 * exception's root cause.
 */
package com.company.product.hypervisors.quobject.discovery.core.services;

import com.company.product.api.hypervisors.quobject.inventory.QuObjectInvalidEndpointException;
import com.company.product.api.hypervisors.quobject.inventory.dto.ConnectQuObjectResponseDto;
import com.company.product.hypervisors.quobject.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectClientServiceException;
import com.company.product.hypervisors.quobject.discovery.core.util.QuObjectUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.net.HttpUtils;

import java.security.cert.X509Certificate;

import org.springframework.stereotype.Service;

@Service
public class QuObjectClientService {
    public ConnectQuObjectResponseDto connect(final ConnectRequest request) throws QuObjectClientServiceException
    {
        try {
            // The endpoint format is checked before the certificate is fetched, so a malformed
            // endpoint never reaches the certificate lookup.
            if(!QuObjectUtils.isValidEndpointFormat(request.getEndpoint()))
            {
                throw new QuObjectInvalidEndpointException();
            }
            final X509Certificate cert = QuObjectUtils.getEndpointCertificate(request.getEndpoint());
            ConnectQuObjectResponseDto response = new ConnectQuObjectResponseDto();
            // A missing certificate is treated like a bad endpoint, and the catch below maps that
            // exception to the endpoint-incorrect message.
            if(cert == null)
            {
                throw new QuObjectInvalidEndpointException();
            }
            String pinnedKey = CertificateUtils.getPinnedKey(cert);
            String fingerPrint = HttpUtils.getFingerprintSha256(cert);
            response.setValidFrom(cert.getNotBefore()).setValidTo(cert.getNotAfter())
                .setSignature(cert.getSignature())
                .setIssuedBy(cert.getIssuerDN().getName())
                .setIssuedFor(cert.getSubjectDN().getName())
                .setSignatureAlgorithmId(cert.getSigAlgOID())
                .setPublicKey(cert.getPublicKey().getEncoded())
                .setVersionNumber(String.valueOf(cert.getVersion()))
                .setCertificateSignatureAlgorithm(cert.getSigAlgName());
            response.setFingerprint(fingerPrint).setPinnedKey(pinnedKey)
                .setAvailable(true);
            return response;
        } catch(Throwable t) {
            // The first matching branch wins, so the order matters. A failure whose root cause is
            // a connection error gets the internet-connection message naming the request, even if
            // a later check would also match it.
            Throwable rootCause = Utils.getRootCause(t);
            if (Utils.isConnectionException(rootCause))
            {
                throw new QuObjectClientServiceException(
                        Lang.get("quobject.event.di.update.failed.internet.connection", request.getName()));
            }
            else if(rootCause instanceof QuObjectInvalidEndpointException || QuObjectUtils.isHandshakeException(t))
            {
                throw new QuObjectClientServiceException(
                        Lang.get("quobject.services.discovery.endpoint.incorrect"));
            }
            else if (QuObjectUtils.isNotAuthorizedException(rootCause))
            {
                throw new QuObjectClientServiceException(
                        Lang.get("quobject.event.di.update.failed.credentials.incorrect"));
            }
            else if (QuObjectUtils.isInsufficientPermissionsException(rootCause))
            {
                throw new QuObjectClientServiceException(
                        Lang.get("quobject.event.di.update.failed.insufficient.permissions"));
            }
            else
            {
                // Any failure no branch recognizes falls back to a generic message that embeds the
                // root cause's description.
                throw new QuObjectClientServiceException(
                        Lang.get("notification.error63.text", Utils.getDescription(rootCause)));
            }
        }
    }
}
