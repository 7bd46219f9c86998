package com.company.product.services.msp.httpproxy.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of HttpProxyManagement through the router, as the browser does them.
 */
class HttpProxyFacadeJobTest {

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "HttpProxyManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void isRefusedWithoutTheMspLicense() throws Exception {
        assertEquals("This action is not allowed by the current license", refusal("isIncompatibilityWithMasterTenant", "null"));
    }
}
