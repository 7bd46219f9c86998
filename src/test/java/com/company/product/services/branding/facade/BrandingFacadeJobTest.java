package com.company.product.services.branding.facade;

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
 * The jobs of BrandingManagement through the router, as the browser does them.
 */
class BrandingFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "BrandingManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    @Test
    void readsTheBrandingOfAFreshInstallation() throws Exception {
        JsonObject branding = result("getConfiguration", "null").getAsJsonObject();
        assertFalse(branding.has("productTitle"), branding.toString());
        // the master tenant gets the images that ship with the web application
        assertTrue(branding.has("logoPath") && branding.get("logoPath").getAsString().endsWith("/logo_big.png"), branding.toString());
    }
}
