package com.company.product.hypervisors.office365.discovery.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the Microsoft 365 inventory through the router: list the accounts, refresh them all, add one (refused without a
 * licence), grant an application its permissions (Microsoft Graph cannot be reached from the test).
 */
class Office365DiscoveryFacadeJobTest {

    @Test
    void listsAndRefreshesTheDiscoveryItems() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "Office365Discovery", "getDiscoveryItems", "null");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"items\":["), answer);
        answer = call(session, "Office365Discovery", "refreshAll", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }

    @Test
    void addingAnAccountIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "Office365Discovery", "create", "[{\"name\":\"m365\",\"tenantId\":\"tenant\",\"clientId\":\"client\","
            + "\"clientSecret\":\"secret\",\"authType\":\"CLIENT_SECRET\",\"discoveryServices\":[\"EXCHANGE_ONLINE\"]}]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        assertTrue(call(session, "Office365Discovery", "getDiscoveryItems", "null").contains("\"items\":[]"));
    }

    @Test
    void grantCallsReachTheFacade() throws Exception {
        HttpClient session = RunningProduct.admin();
        String request = "[{\"accessToken\":\"token\",\"clientId\":\"client\",\"authType\":\"CLIENT_SECRET\",\"tenantId\":\"tenant\","
            + "\"name\":\"m365\",\"discoveryServices\":[\"EXCHANGE_ONLINE\"]}]";
        for (String method : new String[] {"createAndGrantNewPermission", "grantExistingAppPermission"}) {
            String answer = call(session, "Office365Discovery", method, request);
            assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("Microsoft Graph cannot be reached"), answer);
        }
    }
}
