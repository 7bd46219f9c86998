package com.company.product.services.util.maintenance.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * System migration: no export or import runs on a new installation, the export size is estimated from its data, and the export
 * bundle is made, downloaded and dismissed.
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

    @Test
    void exportBundleIsMadeDownloadedAndDismissed() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "MaintenanceManagement", "createExportBundle", "[{\"target\":\"FILE\",\"async\":true,\"clientTimeOffsetToUtc\":0}]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        String state = call(session, "MaintenanceManagement", "getExportState", "null");
        for (int i = 0; i < 120 && state.contains("\"RUNNING\""); i++) {
            Thread.sleep(500);
            state = call(session, "MaintenanceManagement", "getExportState", "null");
        }
        assertTrue(state.contains("\"state\":\"SUCCEEDED\""), state);
        assertTrue(call(session, "MaintenanceManagement", "downloadExportBundle", "null").startsWith("PK"), "the bundle is a zip file");
        call(session, "MaintenanceManagement", "dismissExport", "null");
        assertTrue(call(session, "MaintenanceManagement", "getExportState", "null").contains("\"state\":\"ABSENT\""));
    }
}
