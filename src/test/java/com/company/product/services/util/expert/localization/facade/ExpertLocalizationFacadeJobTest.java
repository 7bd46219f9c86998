package com.company.product.services.util.expert.localization.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of ExpertLocalizationManagement through the router, as the browser does them.
 */
class ExpertLocalizationFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ExpertLocalizationManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    @Test
    void readsTheBuiltInEnglishModule() throws Exception {
        JsonObject module = result("getCurrentLocalizationInfo", "null").getAsJsonObject();
        assertEquals("en_US", module.get("locale").getAsString());
        assertFalse(module.get("name").getAsString().isEmpty());
    }
}
