package com.company.product.services.backup.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Importing an existing repository: a repository is removed from the product with its data kept, then imported again from its path.
 */
class BackupImportFacadeJobTest {

    /** Repository folders of the emulated transporter outlive the run: each run uses its own. */
    private static final long RUN = System.currentTimeMillis();

    private static final String REPO = "{\"type\":\"LOCAL\",\"name\":\"Facade import\",\"description\":\"\",\"repositoryType\":\"NORMAL\","
        + "\"path\":\"/tmp/facade-import-" + RUN + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}";

    @Test
    void importsARepositoryThatWasRemovedWithItsDataKept() throws Exception {
        HttpClient session = RunningProduct.admin();
        String created = call(session, "BackupManagement", "create", "[" + REPO + "]");
        for (int i = 0; i < 30 && created.contains("\"type\":\"exception\""); i++) {
            Thread.sleep(2000);
            created = call(session, "BackupManagement", "create", "[" + REPO + "]");
        }
        String id = find(created, "\"result\":(\\d+)");
        waitFor(session, "BackupManagement", "getBackupRepository", "[" + id + "]", "\"attached\":true");
        assertTrue(call(session, "BackupManagement", "remove", "[" + id + ",false]").contains("\"type\":\"rpc\""));
        waitUntilGone(session);

        String begun = call(session, "BackupImportManagement", "beginImport", "[" + REPO + "]");
        String sessionUuid = find(begun, "\"sessionUuid\":\"([^\"]+)\"");
        waitFor(session, "BackupImportManagement", "getImportState", "[\"" + sessionUuid + "\"]", "\"state\":\"COMPLETED\"");
        String imported = waitFor(session, "BackupManagement", "getBackupRepositories", "[{}]", "\"name\":\"Facade import\"");
        assertTrue(imported.contains("\"path\":\"/tmp/facade-import-" + RUN + "\""), imported);

        String importedId = find(begun, "\"repositoryId\":(\\d+)");
        call(session, "BackupManagement", "remove", "[" + importedId + ",true]");
        waitUntilGone(session);
    }

    private static void waitUntilGone(HttpClient session) throws Exception {
        for (int i = 0; i < 60 && call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"Facade import\""); i++) {
            Thread.sleep(1000);
        }
        assertTrue(!call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"Facade import\""));
    }

    private static String find(String answer, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    private static String waitFor(HttpClient session, String action, String method, String data, String text) throws Exception {
        String answer = call(session, action, method, data);
        for (int i = 0; i < 60 && !answer.contains(text); i++) {
            Thread.sleep(1000);
            answer = call(session, action, method, data);
        }
        assertTrue(answer.contains(text), answer);
        return answer;
    }
}
