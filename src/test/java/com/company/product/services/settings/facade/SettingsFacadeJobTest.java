package com.company.product.services.settings.facade;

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
 * The jobs of SettingsManagement through the router, as the browser does them.
 */
class SettingsFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The answer of the call; it must not be an exception.
     */
    private static JsonElement result(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "SettingsManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "SettingsManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void readsAPageSettingWithItsDefaultAndRefusesOthers() throws Exception {
        assertEquals("fallback", result("getValue", "[\"ui.hidden.features\",\"fallback\"]").getAsString());
        assertTrue(result("getValue", "[\"ui.hidden.features\",null]") == null);
        // stored (off without a live chat license), so the default does not apply
        assertEquals("false", result("getValue", "[\"system.live.chat.enable\",true]").getAsString());
        assertEquals("Access is denied", refusal("getValue", "[\"system.licensing.eula.agreed\",\"x\"]"));
    }
}
