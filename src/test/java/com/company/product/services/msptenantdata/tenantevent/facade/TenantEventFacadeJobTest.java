package com.company.product.services.msptenantdata.tenantevent.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of TenantEventManagement through the router, as the browser does them.
 */
class TenantEventFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "TenantEventManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "TenantEventManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void listingTenantEventsIsRefusedWithoutTheLicense() throws Exception {
        String request = "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]";
        assertEquals("This action is not allowed by the current license", refusal("getListTenantEvents", request));
        assertEquals("This action is not allowed by the current license", refusal("listEvents", request));
    }

    @Test
    void anMspCollectsTheEventsOfThisInstallation() throws Exception {
        JsonObject collected = result("collectTenantEventDataInCompatibilityMode",
            "[{\"collectCount\":0,\"limitCollect\":20,\"totalRecords\":0,\"enabledDebugMode\":false}]").getAsJsonObject();
        assertEquals("FINISHED", collected.get("result").getAsString(), collected.toString());
        // only warnings and errors not dismissed travel: a fresh installation has none to send
        assertTrue(collected.getAsJsonArray("tenantEventDtoList").isJsonArray());
        // an unknown event is dismissed quietly
        result("dismissTenantEventById", "[999999]");
    }
}
