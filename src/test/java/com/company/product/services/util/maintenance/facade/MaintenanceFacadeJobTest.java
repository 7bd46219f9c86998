package com.company.product.services.util.maintenance.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.Test;

/**
 * System migration: no export or import runs on a new installation, the export size is estimated from its data, the export
 * bundle is made, downloaded and dismissed, and an export bundle of the product imports back; a protected import that cannot be
 * decrypted fails and can be dismissed; a self-backup of the system, run
 * behind the licence check, is listed in both repositories that it went to, which stay accessible.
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
        byte[] bundle = Files.readAllBytes(RunningProduct.context().getBean(MaintenanceService.class).getExportBundle().toPath());
        call(session, "MaintenanceManagement", "dismissExport", "null");
        String answer = RunningProduct.upload(session, "MaintenanceManagement", "checkAndUploadExportBundle", "[]", "bundle.zip", bundle);
        assertTrue(answer.contains("\"result\":false"), answer);
        assertTrue(call(session, "MaintenanceManagement", "getImportState", "null").contains("\"state\":\"PREPARED\""));
        call(session, "MaintenanceManagement", "startImport", "[{\"resetCustomState\":false}]");
        String state = awaitState(session, "getImportState");
        assertTrue(state.contains("\"state\":\"SUCCEEDED\""), state);
        call(session, "MaintenanceManagement", "dismissImport", "null");
    }

    @Test
    void aProtectedImportThatCannotBeDecryptedFailsAndIsDismissed() throws Exception {
        HttpClient session = RunningProduct.admin();
        String password = JsonParser.parseString(call(session, "CredentialManagement", "createOrUpdate",
            "[{\"type\":\"PASSWORD\",\"username\":\"bundle\",\"password\":\"secret\",\"description\":\"bundle\"},null]")).getAsJsonObject().get("result").getAsString();
        // not a zip, so taken for a protected bundle; its 20 bytes after salt and IV are no whole AES block
        String answer = RunningProduct.upload(session, "MaintenanceManagement", "checkAndUploadExportBundle", "[]", "bundle.zip", new byte[52]);
        assertTrue(answer.contains("\"result\":true"), answer);
        answer = call(session, "MaintenanceManagement", "startImport", "[{\"resetCustomState\":false,\"protectionPasswordId\":" + password + "}]");
        assertTrue(answer.contains("\"type\":\"exception\""), answer);
        String state = call(session, "MaintenanceManagement", "getImportState", "null");
        assertTrue(state.contains("\"state\":\"FAILED\""), state);
        call(session, "MaintenanceManagement", "dismissImport", "null");
        assertTrue(call(session, "MaintenanceManagement", "getImportState", "null").contains("\"state\":\"ABSENT\""));
        call(session, "CredentialManagement", "remove", "[" + password + "]");
    }

    @Test
    void selfBackupIsListedInItsRepositories() throws Exception {
        HttpClient session = RunningProduct.admin();
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        SelfBackupService selfBackups = RunningProduct.context().getBean(SelfBackupService.class);
        long run = System.currentTimeMillis();
        List<String> repoIds = List.of(RunningProduct.createLocalRepository(session, "Self-backup A", "/tmp/self-backup-a-" + run),
            RunningProduct.createLocalRepository(session, "Self-backup B", "/tmp/self-backup-b-" + run));
        try {
            List<Object> outcome = new ArrayList<>();
            BackupJobRun.runAs(() -> {
                List<BackupRepository> targets = new ArrayList<>();
                for (String repoId : repoIds) {
                    targets.add(gr.get(BackupRepository.class, Long.valueOf(repoId)));
                }
                StartBackupSystemRequest request = new StartBackupSystemRequest(targets, null);
                request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
                outcome.add(selfBackups.startBackupSystem(request));
                selfBackups.dismissState();
                outcome.add(selfBackups.hasSelfBackups());
                gr.read(() -> {
                    for (BackupRepository br : targets) {
                        outcome.add(RunningProduct.context().getBean(BackupService.class).getSelfBackupObject(br).get(0).getSavepoints().size());
                    }
                });
            });
            assertEquals(List.of(SelfBackupState.STATE.SUCCEEDED, true, 1, 1), outcome);
            for (String repoId : repoIds) {
                String repo = call(session, "BackupManagement", "getBackupRepository", "[" + repoId + "]");
                assertTrue(repo.contains("\"hasSelfBackup\":true") && !repo.contains("INACCESSIBLE"), repo);
            }
        } finally {
            for (String repoId : repoIds) {
                call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            }
        }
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
