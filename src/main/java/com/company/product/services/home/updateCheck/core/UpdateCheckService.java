package com.company.product.services.home.updateCheck.core;

import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.util.version.VersionService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the product update information from the update server of the product version. The server answers with
 * {"data": "...", "signature": "..."}: data is the update information as JSON text, signed with SHA256withRSA by the
 * key of the certificate that the product ships as {@link #SIGNING_CERTIFICATE}.
 */
@Service
public class UpdateCheckService {

    static final String SIGNING_CERTIFICATE = "/config/update-check.crt";

    private static final long CACHE_MILLIS = 10 * 60 * 1000L;

    private final Gson gson = new Gson();

    private ProductUpdateCheckResponse cached;
    private long cachedAt;

    /**
     * @param refresh read from the server even when an answer of the last ten minutes is at hand
     */
    public synchronized ProductUpdateCheckResponse readProductUpdateInfo(boolean refresh) throws UpdateCheckServiceException {
        if (!refresh && cached != null && System.currentTimeMillis() - cachedAt < CACHE_MILLIS) {
            return cached;
        }
        String url = VersionService.getProductVersion().getUpdateCheckUrl();
        if (url == null || url.isBlank()) {
            // No update server in this build's version information: the server can't be reached.
            throw new UpdateCheckServiceException("Update check failed: no update server is known to this product version");
        }
        String body;
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new UpdateCheckServiceException("Update check failed: " + response.getStatusLine());
            }
            body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (UpdateCheckServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new UpdateCheckServiceException(e);
        }
        JsonObject envelope;
        try {
            envelope = gson.fromJson(body, JsonObject.class);
        } catch (Exception e) {
            throw new UpdateCheckServiceException(e);
        }
        if (envelope == null || !envelope.has("data") || !envelope.has("signature")) {
            throw new SignatureNotValidException("The update information is not signed");
        }
        String data = envelope.get("data").getAsString();
        verify(data, envelope.get("signature").getAsString());
        cached = gson.fromJson(data, ProductUpdateCheckResponse.class);
        cachedAt = System.currentTimeMillis();
        return cached;
    }

    private void verify(String data, String signature) throws SignatureNotValidException {
        try (InputStream in = UpdateCheckService.class.getResourceAsStream(SIGNING_CERTIFICATE)) {
            if (in == null) {
                throw new SignatureNotValidException("No certificate to check the update information with");
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SignatureNotValidException("The signature of the update information is not valid");
            }
        } catch (SignatureNotValidException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureNotValidException("The signature of the update information can't be checked: " + e.getMessage());
        }
    }
}
