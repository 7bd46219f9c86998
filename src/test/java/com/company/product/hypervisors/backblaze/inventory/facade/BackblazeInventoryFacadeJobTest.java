package com.company.product.hypervisors.backblaze.inventory.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the Backblaze inventory through the router: check an account's keys, list the accounts.
 */
class BackblazeInventoryFacadeJobTest {

    @Test
    void connectsToAnAccount() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "BackblazeInventoryManagement", "connect",
            "[{\"name\":\"b2\",\"keyId\":\"0012345\",\"applicationKey\":\"K001secret\"}]");
        assertTrue(answer.contains("\"available\":true") && answer.contains("\"region\":\"us-west-001\""), answer);
    }

    @Test
    void listsTheAccountsFilteredByNameAndState() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "BackblazeInventoryManagement", "getBackblazeAccounts", "[{\"filter\":{\"criteria\":["
            + "{\"name\":\"name\",\"type\":\"EQ\",\"value\":\"b2\"},{\"name\":\"state\",\"type\":\"EQ\",\"value\":\"NONE\"}]}}]");
        assertTrue(answer.contains("\"result\":[]"), answer);
    }

    @Test
    void listsTheAccounts() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "BackblazeInventoryManagement", "getBackblazeAccounts", "[null]");
        assertTrue(answer.contains("\"result\":[]"), answer);
    }
}
