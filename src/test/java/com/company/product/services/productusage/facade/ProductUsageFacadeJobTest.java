package com.company.product.services.productusage.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The product usage bundle that the browser sends: without a licence no usage data is collected, so there is no bundle to send,
 * and marking a send as done is accepted.
 */
class ProductUsageFacadeJobTest {

    @Test
    void noUsageBundleWithoutLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProductUsageManagement", "createEncodedProductUsageBundle", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        assertFalse(answer.contains("\"result\""), answer);
        answer = call(session, "ProductUsageManagement", "markSendProductUsageBundleCompleted", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }
}
