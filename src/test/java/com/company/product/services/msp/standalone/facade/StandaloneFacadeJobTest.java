package com.company.product.services.msp.standalone.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of StandaloneManagement through the router, as the browser does them.
 */
class StandaloneFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "StandaloneManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void mspConnectionIsRefusedWithoutTheLicense() throws Exception {
        assertEquals("This action is not allowed by the current license", refusal("getMspInfo", "null"));
        assertEquals("This action is not allowed by the current license", refusal("removeMSP", "null"));
    }
}
