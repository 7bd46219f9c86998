package com.company.product.services.util.maintenance.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * System migration: no export or import runs on a new installation, and the export size is estimated from its data.
 */
class MaintenanceFacadeJobTest {

    @Test
    void migrationIsIdleAndTheExportIsEstimated() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "MaintenanceManagement", "getExportState", "null");
        assertTrue(answer.contains("\"state\":\"ABSENT\""), answer);
        answer = call(session, "MaintenanceManagement", "getImportState", "null");
        assertTrue(answer.contains("\"state\":\"ABSENT\""), answer);
        answer = call(session, "MaintenanceManagement", "estimateExportSize", "null");
        long size = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").get("size").getAsLong();
        assertTrue(size > 0, answer);
    }
}
