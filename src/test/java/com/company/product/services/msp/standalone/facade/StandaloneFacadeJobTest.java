package com.company.product.services.msp.standalone.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.msp.standalone.core.MspUtils;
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

    /**
     * The director calls an MSP by its address, as it does to pair and to check its link: the product's own self-signed certificate,
     * made for localhost, stands for the MSP's, called at 127.0.0.1. The call gets through and the MSP refuses the unknown user.
     */
    @Test
    void reachesAnMspByAddressWhateverHostItsCertificateNames() throws Exception {
        AbstractConnectionResponse answer = MspUtils.checkRemoteAuthorization(new MspConnectRequest().setHost("127.0.0.1")
            .setPort(RunningProduct.uri("/").getPort()).setUsername("nobody").setPassword("none"));
        assertEquals(AbstractConnectionResponse.RESULT.AUTHENTICATION_FAILED, answer.getResult());
    }
}
