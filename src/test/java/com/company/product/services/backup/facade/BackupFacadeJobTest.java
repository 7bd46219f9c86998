package com.company.product.services.backup.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * Jobs of the repositories page: a local repository on the onboard transporter is created, found in the list, changed and removed; a
 * backup in it is verified, and one that a malware scan exclusion lists is removed.
 */
class BackupFacadeJobTest {

    /** Repository folders of the emulated transporter outlive the run: each run uses its own. */
    private static final long RUN = System.currentTimeMillis();

    @Test
    void createFindUpdateAndRemoveLocalRepositoryOnOnboardTransporter() throws Exception {
        HttpClient session = RunningProduct.admin();
        String created = createWhenTransporterIsReady(session, "{\"type\":\"LOCAL\",\"name\":\"Facade repo\",\"description\":\"\",\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/facade-repo-" + RUN + "\","
            + "\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"deduplication\":true,\"encryption\":false}");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        String repo = waitFor(session, id.group(1), "\"attached\":true");
        assertTrue(repo.contains("\"name\":\"Facade repo\"") && repo.contains("\"transporterId\":1"), repo);
        assertTrue(call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"Facade repo\""));

        String changed = repo.substring(repo.indexOf("\"result\":") + 9, repo.lastIndexOf('}')).replace("\"description\":\"\",", "")
            .replaceFirst("\\{", "{\"description\":\"changed by the facade test\",");
        assertTrue(call(session, "BackupManagement", "update", "[" + changed + "]").contains("\"result\":" + id.group(1)));
        waitFor(session, id.group(1), "\"description\":\"changed by the facade test\"");

        String canRemove = call(session, "BackupManagement", "canStart", "[" + id.group(1) + ",\"REMOVE\"]");
        assertTrue(canRemove.contains("\"blockingItems\":[]"), canRemove);
        assertTrue(call(session, "BackupManagement", "remove", "[" + id.group(1) + ",true]").contains("\"type\":\"rpc\""));
        for (int i = 0; i < 60 && call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"Facade repo\""); i++) {
            Thread.sleep(1000);
        }
        assertTrue(!call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"Facade repo\""));
    }

    @Test
    void detachAttachAndRefreshARepositoryWhileMaintenanceIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String created = createWhenTransporterIsReady(session, "{\"type\":\"LOCAL\",\"name\":\"Facade detach\",\"description\":\"\","
            + "\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/facade-detach-" + RUN + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        waitFor(session, id.group(1), "\"attached\":true");

        assertTrue(call(session, "BackupManagement", "detach", "[" + id.group(1) + "]").contains("\"type\":\"rpc\""));
        waitFor(session, id.group(1), "\"attached\":false");
        assertTrue(call(session, "BackupManagement", "attach", "[" + id.group(1) + "]").contains("\"type\":\"rpc\""));
        waitFor(session, id.group(1), "\"attached\":true");
        assertTrue(call(session, "BackupManagement", "refresh", "[" + id.group(1) + "]").contains("\"type\":\"rpc\""));
        waitFor(session, id.group(1), "\"state\":\"OK\"");

        String maintenance = call(session, "BackupManagement", "startMaintenance", "[{\"id\":" + id.group(1) + "}]");
        assertTrue(maintenance.contains("This action is not allowed by the current license"), maintenance);
        assertTrue(call(session, "BackupManagement", "remove", "[" + id.group(1) + ",true]").contains("\"type\":\"rpc\""));
    }

    /** The facade that starts a verification is licensed: the service below it verifies a NAS backup, which stays accessible. */
    @Test
    void aVerifiedBackupStaysAccessible() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        try (NasShareJob made = NasShareJob.made("Facade verified")) {
            String vid = made.backUp();
            List<Object> seen = new ArrayList<>();
            context.getBean(RunAsService.class).runAs(() -> {
                BackupObject[] bo = new BackupObject[1];
                gr.read(() -> bo[0] = InventoryUtils.get(gr, vid));
                context.getBean(BackupService.class).startBackupObjectVerification(new StartBackupObjectVerificationRequest().setBo(bo[0]));
                gr.read(() -> {
                    BackupObject verified = InventoryUtils.get(gr, vid);
                    seen.add(verified.isAccessible());
                    verified.getSavepoints().forEach(savepoint -> seen.add(savepoint.getCheckState()));
                });
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(true, Savepoint.CHECK_STATE.VERIFIED), seen);
        }
    }

    /**
     * A backup job removed with its backup, which a malware scan exclusion lists: the ICT after the removal drops the exclusion. Removing
     * the backup again as a job's removal does ends at the check that it is gone, with no failure event.
     */
    @Test
    void aRemovedBackupLeavesTheMalwareScanExclusionThatListedIt() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        try (NasShareJob made = NasShareJob.made("Facade removed")) {
            String vid = made.backUp();
            BackupObject[] bo = new BackupObject[1];
            BackupJobRun.runAs(() -> gr.write(() -> {
                bo[0] = InventoryUtils.get(gr, vid);
                gr.save(new RansomwareExclusionObject().setPosition(0).setSourceVid(vid).setSourceType("BACKUP_OBJECT").setSourceName(bo[0].getName())
                    .setIsTemplate(false));
            }));
            BackupJobRun.remove(made.job.getId());
            made.job = null;
            boolean[] excluded = {true};
            for (int i = 0; i < 30 && excluded[0]; i++) {
                Thread.sleep(1000);
                BackupJobRun.runAs(() -> gr.read(() -> excluded[0] = !gr.getMultipleByAttribute(RansomwareExclusionObject.class, null,
                    RansomwareExclusionObject.FIELD_SOURCE_VID, vid).isEmpty()));
            }
            assertFalse(excluded[0]);

            List<Object> again = new ArrayList<>();
            BackupJobRun.runAs(() -> {
                try {
                    context.getBean(BackupService.class).removeBackupObject(new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.REMOVE_JOB).setBo(bo[0]));
                } catch (BackupServiceException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    again.add(cause.getClass());
                }
                gr.read(() -> again.add(gr.getAll(Event.class).stream().anyMatch(event -> "Backup removal failed".equals(event.getTitle()))));
            });
            assertEquals(List.of(ConcurrentModificationException.class, false), again);
        }
    }

    private static String createWhenTransporterIsReady(HttpClient session, String dto) throws Exception {
        String answer = call(session, "BackupManagement", "create", "[" + dto + "]");
        for (int i = 0; i < 30 && answer.contains("\"type\":\"exception\""); i++) {
            Thread.sleep(2000);
            answer = call(session, "BackupManagement", "create", "[" + dto + "]");
        }
        return answer;
    }

    private static String waitFor(HttpClient session, String id, String text) throws Exception {
        String repo = call(session, "BackupManagement", "getBackupRepository", "[" + id + "]");
        for (int i = 0; i < 60 && !repo.contains(text); i++) {
            Thread.sleep(1000);
            repo = call(session, "BackupManagement", "getBackupRepository", "[" + id + "]");
        }
        assertTrue(repo.contains(text), repo);
        return repo;
    }
}
