package com.company.product.services.msp.standalone.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of STPreLoadManagement through the router, as the browser does them.
 */
class STPreLoadFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "STPreLoadManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "STPreLoadManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void pingsAndReadsTheProductName() throws Exception {
        result("ping", "null");
        String productName = JsonParser.parseString(RunningProduct.call(session, "ConfigurationInfoManagement", "getInstanceInfo", "null"))
            .getAsJsonObject().getAsJsonObject("result").getAsJsonObject("productVersion").get("productName").getAsString();
        assertTrue(result("getFullProductName", "null").getAsString().startsWith(productName + " v"));
    }

    @Test
    void readsTimezonesAndFormats() throws Exception {
        // every zone of the JDK, with its offset and name
        JsonArray timezones = JsonParser.parseString(result("getRawTimezoneList", "null").getAsString()).getAsJsonArray();
        assertEquals(ZoneId.getAvailableZoneIds().size(), timezones.size());
        JsonObject losAngeles = timezones.asList().stream().map(JsonElement::getAsJsonObject)
            .filter(zone -> zone.get("value").getAsString().equals("America/Los_Angeles")).findFirst().orElseThrow();
        assertEquals("(UTC-08:00) America/Los Angeles", losAngeles.get("name").getAsString());
        assertEquals(-8.0, losAngeles.get("rawOffset").getAsDouble());
        assertFalse(result("getDefaultTimezone", "null").getAsString().isEmpty());
        JsonObject formats = result("getSystemFormatsInfo", "null").getAsJsonObject();
        assertTrue(formats.has("clockFormat") && formats.has("shortDateFormat"), formats.toString());
    }

    @Test
    void servesOnlyStoredBrandingImages() throws Exception {
        assertTrue(result("getSecondLicenseInfo", "null") == null);
        refusal("getImageByPath", "[\"/etc/passwd\"]");
    }

    @Test
    void readsSystemAndUsageInfo() throws Exception {
        assertTrue(result("isSupportCurrentOS", "null").getAsBoolean());
        assertFalse(result("isUseExternalDatabase", "null").getAsBoolean());
        assertEquals(0, result("getResourceUsageSummary", "[null]").getAsJsonObject().get("vms").getAsInt());
        assertEquals(0, result("getUsageInfo", "null").getAsJsonObject().getAsJsonObject("licenseInfoDto").get("usedVms").getAsInt());
    }
}
