package com.company.product.services.ipac.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The jobs of IpAccessControlManagement through the router, as the browser does them.
 */
class IpAccessControlFacadeJobTest {

    private static final String FIRST_PAGE = "{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}";

    private static HttpClient session;

    @BeforeAll
    static void login() throws Exception {
        session = RunningProduct.admin();
    }

    /**
     * The message of the exception the call answers with.
     */
    private static String refusal(String method, String data) throws Exception {
        JsonObject answer = JsonParser.parseString(RunningProduct.call(session, "IpAccessControlManagement", method, data)).getAsJsonObject();
        assertEquals("exception", answer.get("type").getAsString(), answer.toString());
        return answer.get("message").getAsString();
    }

    @Test
    void ipAccessControlIsRefusedWithoutTheLicense() throws Exception {
        assertEquals("This action is not allowed by the current license", refusal("getIpAccessControlList", "[" + FIRST_PAGE + "]"));
        assertEquals("This action is not allowed by the current license", refusal("createOrUpdateIpAccessControl", "[{\"ipAddress\":\"10.1.2.3\",\"description\":\"office\"}]"));
        assertEquals("This action is not allowed by the current license", refusal("isIpAddressExist", "[\"10.1.2.3\",null]"));
    }
}
