package com.company.product.services.licensing.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of LicensingManagement through the router, as the browser does them.
 */
class LicensingFacadeJobTest {

    private static final String FIRST_PAGE = "{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}";

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "LicensingManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "LicensingManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    /**
     * The item of the array whose field has the value, or null.
     */
    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().has(field) && value.equals(item.getAsJsonObject().get(field).getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void readsTheStateOfAnInstallationWithoutLicense() throws Exception {
        JsonObject state = result("getStateSnapshot", "null").getAsJsonObject();
        assertFalse(state.get("installed").getAsBoolean());
        assertTrue(state.get("limitedMode").getAsBoolean());
        assertFalse(result("canDo", "[\"ALLOW_ADD_MSP\",false]").getAsBoolean());
        assertFalse(result("isTryAllFeaturesActivated", "null").getAsBoolean());
    }

    @Test
    void readsLicenseAndResourceUsage() throws Exception {
        assertEquals(0, result("getLicenseInfo", "null").getAsJsonObject().get("usedVms").getAsInt());
        assertEquals(0, result("getResourceUsageInfo", "[null]").getAsJsonObject().getAsJsonArray("usedVms").size());
        assertFalse(result("getExpertLicensingReport", "null").getAsString().isEmpty());
    }

    @Test
    void agreesToEulaAndMarksTheLicenseViewed() throws Exception {
        result("agreeToEula", "null");
        result("updateLastViewed", "null");
        assertFalse(result("getStateSnapshot", "null").getAsJsonObject().get("installed").getAsBoolean());
    }
}
