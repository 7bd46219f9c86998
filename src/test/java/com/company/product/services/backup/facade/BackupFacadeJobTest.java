package com.company.product.services.backup.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;

/**
 * Jobs of the repositories page: a local repository on the onboard transporter is created, found in the list, changed and removed; a
 * backup in it is verified, and one that a job lists is removed.
 */
class BackupFacadeJobTest {

    /** Repository folders of the emulated transporter outlive the run: each run uses its own. */
    private static final long RUN = System.currentTimeMillis();

    @Test
    void createFindUpdateAndRemoveLocalRepositoryOnOnboardTransporter() throws Exception {
        HttpClient session = RunningProduct.admin();
        String created = createWhenTransporterIsReady(session, "{\"type\":\"LOCAL\",\"name\":\"hJ3 repo\",\"description\":\"\",\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/hJ3-repo-" + RUN + "\","
            + "\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"deduplication\":true,\"encryption\":false}");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        String repo = waitFor(session, id.group(1), "\"attached\":true");
        assertTrue(repo.contains("\"name\":\"hJ3 repo\"") && repo.contains("\"transporterId\":1"), repo);
        assertTrue(call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"hJ3 repo\""));

        String changed = repo.substring(repo.indexOf("\"result\":") + 9, repo.lastIndexOf('}')).replace("\"description\":\"\",", "")
            .replaceFirst("\\{", "{\"description\":\"changed by hJ3\",");
        assertTrue(call(session, "BackupManagement", "update", "[" + changed + "]").contains("\"result\":" + id.group(1)));
        waitFor(session, id.group(1), "\"description\":\"changed by hJ3\"");

        String canRemove = call(session, "BackupManagement", "canStart", "[" + id.group(1) + ",\"REMOVE\"]");
        assertTrue(canRemove.contains("\"blockingItems\":[]"), canRemove);
        assertTrue(call(session, "BackupManagement", "remove", "[" + id.group(1) + ",true]").contains("\"type\":\"rpc\""));
        for (int i = 0; i < 60 && call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"hJ3 repo\""); i++) {
            Thread.sleep(1000);
        }
        assertTrue(!call(session, "BackupManagement", "getBackupRepositories", "[{}]").contains("\"name\":\"hJ3 repo\""));
    }

    @Test
    void detachAttachAndRefreshARepositoryWhileMaintenanceIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String created = createWhenTransporterIsReady(session, "{\"type\":\"LOCAL\",\"name\":\"hJ3 detach\",\"description\":\"\","
            + "\"repositoryType\":\"NORMAL\",\"path\":\"/tmp/hJ3-detach-" + RUN + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}");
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
        try (NasShareJob made = NasShareJob.made("hJ3 verified")) {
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
     * A backup that a copy job lists is removed through the router, backups that jobs use being allowed to go: the copy job lists it no
     * more. Removing it again as a job's removal does ends at the check that it is gone, with no failure event.
     */
    @Test
    void aRemovedBackupLeavesTheCopyJobThatListedIt() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        SettingsService settings = context.getBean(SettingsService.class);
        try (NasShareJob made = NasShareJob.made("hJ3 removed")) {
            String vid = made.backUp();
            JobDto copy = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP_COPY).setHvType(ApiConstants.HvType.NAS).setName("hJ3 copy " + RUN)
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(vid)
                .setTargetStorageVid("BACKUP_REPOSITORY-" + made.repoId).setPosition(0)});
            long[] copyJobId = new long[1];
            BackupObject[] bo = new BackupObject[1];
            BackupJobRun.runAs(() -> {
                copyJobId[0] = context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(copy)).getJobId();
                gr.read(() -> bo[0] = InventoryUtils.get(gr, vid));
                settings.setValue("system.repository.remove.backups.recoverypoints", "true");
            });
            try {
                call(RunningProduct.admin(), "BackupManagement", "removeBackupObject", "[" + bo[0].getId() + "]");
                List<String> listed = new ArrayList<>(List.of(vid));
                for (int i = 0; i < 60 && !listed.isEmpty(); i++) {
                    Thread.sleep(1000);
                    listed.clear();
                    BackupJobRun.runAs(() -> gr.read(() -> gr.get(Job.class, copyJobId[0]).getObjects().forEach(jo -> listed.add(jo.getSourceVid()))));
                }
                assertEquals(List.of(), listed);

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
            } finally {
                BackupJobRun.runAs(() -> settings.setValue("system.repository.remove.backups.recoverypoints", "false"));
                BackupJobRun.remove(copyJobId[0]);
            }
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
