package com.company.product.services.util.configuration.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of ConfigurationInfoManagement through the router, as the browser does them.
 */
class ConfigurationInfoFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ConfigurationInfoManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    @Test
    void readsTheProductConfiguration() throws Exception {
        JsonObject configuration = result("getProductConfiguration", "null").getAsJsonObject();
        assertFalse(configuration.get("jobs").getAsBoolean());
        assertFalse(configuration.get("anyHypervisorConfigured").getAsBoolean());
        assertFalse(configuration.get("backups").getAsBoolean());
        // one entry per hypervisor type, each without items yet
        assertTrue(configuration.getAsJsonArray("discoveryItemInfos").size() > 0);
        assertEquals(0, configuration.getAsJsonArray("discoveryItemInfos").get(0).getAsJsonObject().get("discoveryItemCount").getAsInt());
    }

    @Test
    void readsTheInstanceInfo() throws Exception {
        JsonObject info = result("getInstanceInfo", "null").getAsJsonObject();
        assertEquals(System.getProperty("os.name").startsWith("Linux"), info.getAsJsonObject("applicationOs").get("linux").getAsBoolean());
        assertFalse(info.getAsJsonObject("productVersion").get("version").getAsString().isEmpty());
    }
}
