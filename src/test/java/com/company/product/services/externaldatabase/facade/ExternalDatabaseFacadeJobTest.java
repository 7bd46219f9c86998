package com.company.product.services.externaldatabase.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The product's own database: its connection works and no switch is running; the external database settings need the licence.
 */
class ExternalDatabaseFacadeJobTest {

    @Test
    void databaseIsConnectedAndNoSwitchRuns() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ExternalDatabaseManagement", "checkDatabaseConnection", "null");
        assertTrue(answer.contains("\"result\":true"), answer);
        answer = call(session, "ExternalDatabaseManagement", "getState", "null");
        assertTrue(answer.contains("\"state\":\"ABSENT\""), answer);
    }

    @Test
    void settingsAreRefusedWithoutTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ExternalDatabaseManagement", "getDatabaseSettings", "null");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("This action is not allowed by the current license"), answer);
    }
}
