package com.company.product.services.util.maintenance.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.nio.file.Files;

import org.springframework.context.ApplicationContext;

import org.junit.jupiter.api.Test;

/**
 * System migration: no export or import runs on a new installation, the export size is estimated from its data, the export
 * bundle is made, downloaded and dismissed, and an export bundle of the product imports back.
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

    @Test
    void exportBundleImportsBack() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "MaintenanceManagement", "createExportBundle", "[{\"target\":\"FILE\",\"async\":true,\"clientTimeOffsetToUtc\":0}]");
        assertTrue(awaitState(session, "getExportState").contains("\"state\":\"SUCCEEDED\""));
        Field context = Bootstrap.class.getDeclaredField("ctxRoot");
        context.setAccessible(true);
        byte[] bundle = Files.readAllBytes(((ApplicationContext) context.get(null)).getBean(MaintenanceService.class).getExportBundle().toPath());
        call(session, "MaintenanceManagement", "dismissExport", "null");
        String answer = RunningProduct.upload(session, "MaintenanceManagement", "checkAndUploadExportBundle", "[]", "bundle.zip", bundle);
        assertTrue(answer.contains("\"result\":false"), answer);
        assertTrue(call(session, "MaintenanceManagement", "getImportState", "null").contains("\"state\":\"PREPARED\""));
        call(session, "MaintenanceManagement", "startImport", "[{\"resetCustomState\":false}]");
        String state = awaitState(session, "getImportState");
        assertTrue(state.contains("\"state\":\"SUCCEEDED\""), state);
        call(session, "MaintenanceManagement", "dismissImport", "null");
    }

    private static String awaitState(HttpClient session, String method) throws Exception {
        String state = call(session, "MaintenanceManagement", method, "null");
        for (int i = 0; i < 240 && (state.contains("\"RUNNING\"") || state.contains("\"PREPARED\"") && method.equals("getImportState")); i++) {
            Thread.sleep(500);
            state = call(session, "MaintenanceManagement", method, "null");
        }
        return state;
    }
}
