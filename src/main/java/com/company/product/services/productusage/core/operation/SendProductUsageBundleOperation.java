package com.company.product.services.productusage.core.operation;

import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.call.SendProductUsageBundleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Sends a product usage bundle to the maker's home server, encrypted the same way as the bundles
 * the browser sends: the AES-GCM encrypted contents with their key.
 */
@Component
public class SendProductUsageBundleOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * @throws ProductUsageServiceException when no upload address is configured, or the server
     *                                      does not accept the bundle; connection failures keep
     *                                      their cause so that callers can tell them apart
     */
    public void run(SendProductUsageBundleRequest request) throws ProductUsageServiceException {
        String url = VersionService.getProductVersion().getProductUsageUploadUrl();
        if (StringUtils.isBlank(url)) {
            throw new ProductUsageServiceException(Lang.get("services.productusage.no.upload.url"));
        }
        try {
            byte[] contents = FileUtils.readFileToByteArray(request.getBundleFile());
            EncryptDataChunkResponse encrypted = callHomeDialogService.encryptDataChunk(contents);
            JsonObject body = new JsonObject();
            body.addProperty("bundleFileContents", encrypted.getEncryptedData());
            body.addProperty("key", encrypted.getEncryptionKey());

            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
            // the system client follows the proxy settings of the JVM
            try (CloseableHttpClient client = HttpClients.createSystem();
                 CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    throw new ProductUsageServiceException(Lang.get("services.productusage.send.rejected", status, answer));
                }
            }
            alerter.l7info("services.productusage.sent", request.getBundleFile().getName(), contents.length);
        } catch (ProductUsageServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ProductUsageServiceException(e);
        }
    }
}
