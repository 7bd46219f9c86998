package com.company.product.services.rts.rts.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Item recovery sessions: they are listed, and a session that does not exist has no state.
 */
class RtsItemRecoveryFacadeJobTest {

    @Test
    void listsSessionsAndAnswersNoStateForAnUnknownSession() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "RtsItemRecoveryManagement", "listSessions", "null").contains("\"result\":["));
        String state = call(session, "RtsItemRecoveryManagement", "getState", "[\"no-such-session\"]");
        assertTrue(state.contains("\"type\":\"rpc\"") && !state.contains("\"result\""), state);
    }
}
