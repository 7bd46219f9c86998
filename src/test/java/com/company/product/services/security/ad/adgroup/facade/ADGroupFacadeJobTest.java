package com.company.product.services.security.ad.adgroup.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of ADGroupManagement through the router, as the browser does them.
 */
class ADGroupFacadeJobTest {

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
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ADGroupManagement", method, data)).getAsJsonObject();
        assertEquals("rpc", answer.get("type").getAsString(), answer.toString());
        return answer.get("result");
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "ADGroupManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void listsNoGroupsOnAFreshInstallation() throws Exception {
        assertEquals(0, result("getAllGroups", "null").getAsJsonArray().size());
        assertEquals(0, result("listADGroup", "[" + FIRST_PAGE + "]").getAsJsonObject().get("totalCount").getAsInt());
    }

    @Test
    void groupChangesAreRefusedWithoutTheLicense() throws Exception {
        assertEquals("This action is not allowed by the current license", refusal("deleteADGroups", "[[1]]"));
        assertEquals("This action is not allowed by the current license", refusal("disableADGroups", "[false,[1]]"));
    }
}
