package com.company.product.ui.actions.open;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The open API answers a caller on this machine without a login, as the installer and the update daemon call it; an answer-less
 * request gets an empty body, and the support bundle still wants its header.
 */
class OpenApiControllerJobTest {

    @Test
    void localCallerIsAnsweredWithoutLogin() throws Exception {
        HttpClient caller = RunningProduct.start();
        HttpResponse<String> state = post(caller, "GET_SYSTEM_STATE");
        assertEquals(200, state.statusCode(), state.body());
        assertEquals("RUNNING", JsonParser.parseString(state.body()).getAsJsonObject().get("state").getAsString());
        assertEquals("false", post(caller, "ARE_RUNNING_JOBS").body().trim());
        HttpResponse<String> freeSpace = post(caller, "CHECK_FREE_SPACE");
        assertEquals(200, freeSpace.statusCode());
        assertEquals("", freeSpace.body().trim());
        assertEquals(403, post(caller, "GET_SUPPORT_BUNDLE_STATE").statusCode());
    }

    private static HttpResponse<String> post(HttpClient caller, String requestType) throws Exception {
        return caller.send(HttpRequest.newBuilder(RunningProduct.uri("/c/openApi")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("requestType=" + requestType)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
