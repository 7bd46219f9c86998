package com.company.product.services.productusage.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The administrator makes the encoded product usage bundle and marks it as sent.
 */
class ProductUsageFacadeJobTest {

    @Test
    void usageBundleIsMadeAndMarkedSent() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProductUsageManagement", "createEncodedProductUsageBundle", "null");
        JsonObject bundle = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
        assertTrue(bundle != null, answer);
        assertFalse(bundle.get("bundleFileContents").getAsString().isEmpty(), answer);
        assertFalse(bundle.get("key").getAsString().isEmpty(), answer);
        answer = call(session, "ProductUsageManagement", "markSendProductUsageBundleCompleted", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }
}
