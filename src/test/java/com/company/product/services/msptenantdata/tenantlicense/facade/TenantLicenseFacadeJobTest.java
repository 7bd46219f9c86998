package com.company.product.services.msptenantdata.tenantlicense.facade;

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
 * The jobs of TenantLicenseManagement through the router, as the browser does them.
 */
class TenantLicenseFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "TenantLicenseManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    @Test
    void collectsTheLicenseDataOfTheInstallation() throws Exception {
        JsonObject info = result("collectTenantLicenseData", "null").getAsJsonObject().getAsJsonObject("tenantLicenseInfo");
        assertEquals(0, info.get("usedVms").getAsInt());
        assertEquals(0, info.get("usedWorkloads").getAsInt());
        assertTrue(info.has("licenseType"), info.toString());
    }
}
