package com.company.product.services.rts.rts.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Item recovery sessions: they are listed, a session that does not exist has no state, and an agent session with a master password
 * on a host without an agent asks for a user name.
 */
class RtsItemRecoveryFacadeJobTest {

    @Test
    void listsSessionsAndAnswersNoStateForAnUnknownSession() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "RtsItemRecoveryManagement", "listSessions", "null").contains("\"result\":["));
        String state = call(session, "RtsItemRecoveryManagement", "getState", "[\"no-such-session\"]");
        assertTrue(state.contains("\"type\":\"rpc\"") && !state.contains("\"result\""), state);
        String agent = call(session, "RtsItemRecoveryManagement", "createAgentSession",
            "[{\"credential\":{\"type\":\"MASTER_PASSWORD\"},\"ipAddress\":\"192.0.2.10\"}]");
        assertTrue(agent.contains("\"type\":\"exception\"") && agent.contains("username must not be empty"), agent);
    }
}
