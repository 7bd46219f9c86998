package com.company.product.services.licensing.facade;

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
 * The jobs of LicensingManagement through the router, as the browser does them.
 */
class LicensingFacadeJobTest {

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
    void theExpertLicensingReportReadsAsText() throws Exception {
        String report = result("getExpertLicensingReport", "null").getAsString();
        assertTrue(report.contains("Licensed hosts"), report);
        assertTrue(report.contains("License usage by job"), report);
        assertFalse(report.contains("services.licensing."), report);
    }

    @Test
    void aForgedLicenseFileIsNotInstalled() throws Exception {
        String answer = RunningProduct.upload(session, "LicensingManagement", "installLicense", "[false]", "forged.lic",
            "not a license".getBytes());
        assertEquals("exception", JsonParser.parseString(answer).getAsJsonObject().get("type").getAsString(), answer);
        assertFalse(result("getStateSnapshot", "null").getAsJsonObject().get("installed").getAsBoolean());
    }

    @Test
    void agreesToEulaAndMarksTheLicenseViewed() throws Exception {
        result("agreeToEula", "null");
        result("updateLastViewed", "null");
        assertFalse(result("getStateSnapshot", "null").getAsJsonObject().get("installed").getAsBoolean());
    }
}
