package com.company.product.services.bandwidth.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Bandwidth throttling rules through the router: list the rules; adding one is refused without a licence.
 */
class BandwidthThrottlingFacadeJobTest {

    @Test
    void listsTheRules() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "BandwidthThrottlingManagement", "getBandwidthThrottlingRules", "[null]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"children\":["), answer);
        answer = call(session, "BandwidthThrottlingManagement", "getBandwidthThrottlingRules",
            "[{\"filter\":{\"start\":0,\"count\":25,\"sort\":\"name\",\"sortAsc\":true}}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"children\":["), answer);
    }

    @Test
    void addingARuleIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "BandwidthThrottlingManagement", "save",
            "[{\"type\":\"GLOBAL\",\"name\":\"office hours\",\"limitUnit\":\"MBITPS\",\"limitNumber\":100,\"state\":\"ACTIVE\"}]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        answer = call(session, "BandwidthThrottlingManagement", "getBandwidthThrottlingRules", "[null]");
        assertTrue(!answer.contains("office hours"), answer);
    }
}
