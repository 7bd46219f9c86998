/*
 * Exposes product identity and locally stored transport certificates to plugins through the
 * ProductMetadataService contract. Product metadata is served by an anonymous object whose
 * branding getters ask the static BrandingResolver on every call, so values are current at call
 * time rather than captured once. The two certificate readers load PEM files from a "userdata"
 * directory relative to the process working directory. Each reader also sets a flag so callers can
 * later ask whether a read has been attempted.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class PluginProductMetadataServiceImpl implements ProductMetadataService {
    private BrandingResolver brandingResolver;
    private File pluginLocalStorage;
    private String productInstanceUuid;
    /**
     * Set to true as soon as getCerificatesFromChain starts, so it records that a read was
     * attempted, not that one succeeded.
     */
    private boolean intermCertificateWasRead = false;
    /**
     * Set to true on entry to getCACertificate, whether or not the CA file exists.
     */
    private boolean caCertificateWasRead = false;

    private static final String USERDATA = "userdata";

    private static final String TRANSPORTER_CA_CERTIFICATE_FILE_NAME = "CA-Certificate.pem";

    private static final String TRANSPORTER_INTERMEDIATE_CERTIFICATE_FILE_NAME = "intermediate.pem";

    public PluginProductMetadataServiceImpl(BrandingResolver brandingResolver, File pluginLocalStorage, String productInstanceUuid) {
        this.brandingResolver = brandingResolver;
        this.pluginLocalStorage = pluginLocalStorage;
        this.productInstanceUuid = productInstanceUuid;
    }

    @Override
    public ProductMetadata getProductMetadata() {
        // The returned object keeps a reference to this service and reads the plugin storage and
        // instance UUID from it on each call.
        return new ProductMetadata() {
            public String getProductCompany() {
                return BrandingResolver.getApplicationCompany();
            }

            public String getProductName() {
                return BrandingResolver.getApplicationName();
            }

            @Override
            public String getCreatedByName() {
                return BrandingResolver.getApplicationCreatedByName();
            }

            @Override
            public String getVersion() {
                return BrandingResolver.getApplicationProductVersion().getVersion();
            }

            public String getShortVersion() {
                return BrandingResolver.getApplicationProductVersion().getShortVersion();
            }

            public String getBuild() {
                return BrandingResolver.getApplicationProductVersion().getBuild();
            }

            public File getPluginLocalStorage() {
                return PluginProductMetadataServiceImpl.this.pluginLocalStorage;
            }

            public String getProductInstanceUuid() {
                return PluginProductMetadataServiceImpl.this.productInstanceUuid;
            }

            public String getUserAgent() {
                return CommonUtils.createUserAgentString();
            }
        };
    }

    public boolean isIntermCertificateRead() {
        return intermCertificateWasRead;
    }

    public List<X509Certificate> getCerificatesFromChain() throws Exception {
        // Flagged before the existence check, so a missing file still counts as read.
        intermCertificateWasRead = true;

        final String intermCertPath = USERDATA + "/" + TRANSPORTER_INTERMEDIATE_CERTIFICATE_FILE_NAME;
        final File file = new File(intermCertPath);
        if (!file.exists()) {
            // A missing file yields null, not an empty list; callers must check for null.
            return null;
        }

        List<X509Certificate> certificates = new ArrayList<>();

        boolean hasCertificate = false;

        InputStream is = new FileInputStream(file);

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;

            StringBuilder builder = new StringBuilder();
            boolean isCertificate = false;

            // A line-based state machine: isCertificate tracks whether we are inside a BEGIN/END
            // pair, and only lines between the markers go into builder. Text outside any block is
            // skipped.
            while ((line = br.readLine()) != null) {
                if (!isCertificate) {
                    // Any "-----BEGIN ... CERTIFICATE-----" header opens a block, e.g. both
                    // "-----BEGIN CERTIFICATE-----" and "-----BEGIN TRUSTED CERTIFICATE-----".
                    if (line.startsWith("-----BEGIN ") && line.endsWith(" CERTIFICATE-----")) {
                        isCertificate = true;
                    }
                } else {
                    if (line.startsWith("-----END ") && line.endsWith(" CERTIFICATE-----")) {
                        isCertificate = false;

                        // A block with no body lines is skipped without failing and does not count
                        // as a certificate.
                        if (!StringUtils.isEmpty(builder.toString())) {
                            hasCertificate = true;

                            // The body lines are joined without separators and then Base64-decoded
                            // into DER bytes. A malformed body makes generateCertificate throw a
                            // CertificateException, which propagates to the caller.
                            byte[] encoded = DatatypeConverter.parseBase64Binary(builder.toString());
                            CertificateFactory fact = CertificateFactory.getInstance("X509");

                            X509Certificate certificate = (X509Certificate) fact
                                    .generateCertificate(new ByteArrayInputStream(encoded));

                            certificates.add(certificate);
                        }

                        // Reset so the next block does not inherit this one's body.
                        builder = new StringBuilder();

                    } else {
                        builder.append(line);
                    }
                }
            }

        } finally {
            // The stream is closed even if parsing throws, and a failure during close is swallowed
            // so it cannot hide the original exception.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // A file with two non-empty blocks returns a list of two, in file order. A file with no
        // non-empty block returns null.
        return hasCertificate ? certificates : null;
    }

    public boolean isCACertificateRead() {
        return caCertificateWasRead;
    }

    public X509Certificate getCACertificate() {
        caCertificateWasRead = true;

        final String caCertPath = USERDATA + "/" + TRANSPORTER_CA_CERTIFICATE_FILE_NAME;
        final File fileCaCert = new File(caCertPath);

        // A missing CA file is not an error; the method falls through and returns null.
        if (fileCaCert.exists()) {
            try {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");

                try (FileInputStream is = new FileInputStream(caCertPath)) {
                    // Only the first certificate in the file is returned. The stream is closed by
                    // try-with-resources.
                    return (X509Certificate) fact.generateCertificate(is);
                }
            } catch (CertificateException | IOException e) {
                // Read and parse failures are rethrown unchecked, with the path, so callers need
                // no checked-exception handling.
                throw new IllegalStateException("Unable to read CA certificate: " + caCertPath, e);
            }
        }

        return null;
    }
}
