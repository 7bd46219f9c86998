package com.company.product.hypervisors.oraclerman.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.emulation.plugin.oraclerman.discovery.OracleRmanDiscoveryEmulator;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterService;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

/**
 * Oracle RMAN job runs, begun behind the licence check (the facades that save and run a job are licensed): two Oracle RMAN discovery
 * items of one Linux host, each with its own database SID, are added with the transporter of the host and filled by the emulated
 * discovery with a database each (the product has no refresh of an Oracle RMAN discovery item to run it from); jobs of both
 * databases run RMAN through the emulated transporter, which keeps the backups of each SID apart.
 */
class OracleRmanBackupRunJobTest {

    /**
     * A backup job of both databases: each then has a recovery point of its own SID. Scheduled runs then take a full (level 0) backup
     * of each, as neither has one, and after it an incremental one.
     */
    @Test
    void backsUpTwoEmulatedDatabasesWithRman() throws Exception {
        long run = System.currentTimeMillis();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Object> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        long jobId = -1;
        try {
            addDatabases(run, made, vids);
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.ORACLERMAN, "RMAN backup " + run, null, vids);
            List<String> outcome = BackupJobRun.outcome(jobId);
            BackupJobRun.runAs(() -> gr.read(() -> vids.forEach(vid -> outcome.add(
                String.valueOf(gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(vid)).getSavepoints().size())))));
            assertEquals(Arrays.asList("SUCCEEDED", "SUCCEEDED", null, null, "1", "1"), outcome);
            // Two scheduled runs: the first finds no level 0 backup of the database (SQL*Plus asks the emulated host for the last one)
            // and takes one; the second finds it, taken today, and backs up incrementally. The SID and the level are in each backup
            // piece's name.
            for (int i = 0; i < 2; i++) {
                long id = jobId;
                BackupJobRun.runAs(() -> context.getBean(JobExecutionService.class).queueJobRun(new QueueJobRunRequest(gr.get(Job.class, id),
                    null, BasicAccountInfo.createCurrent(), null, true, JobRunTask.RUN_TYPE.ALL, null, null, null, null, null, null, null, null,
                    null, null, false)));
                BackupJobRun.outcome(jobId);
            }
            List<String> levels = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> vids.forEach(vid -> gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(vid))
                .getSavepoints().stream().sorted(Comparator.comparing(OracleRmanDatabaseSavepoint::getScn))
                .forEach(sp -> levels.add(sp.getBackupPiece().replaceAll(".*_area/(\\w+)/.*_nnnd(\\d)_.*", "$1:$2"))))));
            assertEquals(Arrays.asList("ORA1:1", "ORA1:0", "ORA1:1", "ORA2:1", "ORA2:0", "ORA2:1"), levels);
        } finally {
            remove(jobId, made);
        }
    }

    /**
     * A Windows database refreshed before a Linux one: each lands in the group of its own platform.
     */
    @Test
    void groupsEmulatedDatabasesByPlatform() throws Exception {
        long run = System.currentTimeMillis();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Object> made = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        try {
            BackupJobRun.runAs(() -> {
                for (OracleRmanDiscoveryItem.TYPE type : List.of(OracleRmanDiscoveryItem.TYPE.WINDOWS, OracleRmanDiscoveryItem.TYPE.LINUX)) {
                    OracleRmanDiscoveryItem di = gr.save(new OracleRmanDiscoveryItem().setType(type).setHost("oracle-" + type + "-" + run + ".emulated")
                        .setSshPort(22).setDatabaseSid("ORA1").setOsUsername("oracle").setOsPassword("secret").setOsPasswordPrevious("secret")
                        .setDbPassword("secret").setDbPasswordPrevious("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                        .setName(type + "-" + run + "/ORA1").setAdded(DatetimeUtils.getCurrentDatetime()));
                    context.getBean(OracleRmanDiscoveryEmulator.class).emulateRefresh(di);
                    OracleRmanDatabase database = gr.getSingleByAttribute(OracleRmanDatabase.class, null, "uuid", "emu-rman-db-" + di.getId());
                    made.add(database);
                    made.add(di);
                    gr.read(() -> groups.add(gr.get(OracleRmanDatabase.class, database.getId()).getOracleRmanDatabaseGroup().getName()));
                }
            });
            assertEquals(List.of("All Windows Oracle Databases", "All Linux Oracle Databases"), groups);
        } finally {
            remove(-1, made);
        }
    }

    /**
     * A recovery job of both backed up databases, the first recovered completely and the second to its recovery point: each selects
     * its recovery information (the emulated host lists no incarnations, so the database stays on its current one) and has RMAN
     * validate the restore.
     */
    @Test
    void recoversTwoEmulatedDatabasesWithRman() throws Exception {
        long run = System.currentTimeMillis();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Object> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        long backupJobId = -1;
        long[] jobId = {-1};
        try {
            addDatabases(run, made, vids);
            backupJobId = BackupJobRun.saveAndRun(ApiConstants.HvType.ORACLERMAN, "RMAN backup " + run, null, vids);
            BackupJobRun.outcome(backupJobId);
            JobObjectDto[] objects = new JobObjectDto[2];
            BackupJobRun.runAs(() -> gr.read(() -> {
                objects[0] = new JobObjectDto().setSourceVid(vids.get(0)).setPosition(0);
                objects[1] = new JobObjectDto().setSourceVid(vids.get(1)).setPosition(1).setSavepointVid(InventoryTypeService.toVid(
                    gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(vids.get(1))).getSavepoints().get(0)));
            }));
            JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE).setHvType(ApiConstants.HvType.ORACLERMAN)
                .setName("RMAN recovery " + run).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                .setObjects(objects);
            JobService jobService = context.getBean(JobService.class);
            BackupJobRun.runAs(() -> {
                jobId[0] = jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId();
                jobService.run(new RunJobRequest().setJobIds(new Long[] {jobId[0]}).setRunType(JobRunTask.RUN_TYPE.ALL));
            });
            assertEquals(Arrays.asList("SUCCEEDED", "SUCCEEDED", null, null), BackupJobRun.outcome(jobId[0]));
            // each database ran both actions of its strategy
            String steps = "[RMAN recovery " + run + "][EMU";
            try (var lines = Files.lines(Path.of("logs/product.log"))) {
                assertEquals(2, lines.filter(line -> line.contains(steps) && line.matches(".*\\] Job step results: Step SelectRecoveryInfo: OK "
                    + "\\(MAIN_RUN\\) in \\d+ secondsStep OracleRmanValidateBackup: OK \\(MAIN_RUN\\) in \\d+ seconds\\s*")).count());
            }
        } finally {
            if (jobId[0] >= 0) {
                BackupJobRun.remove(jobId[0]);
            }
            remove(backupJobId, made);
        }
    }

    /**
     * Two discovery items of one Linux host, with the SIDs ORA1 and ORA2, and the transporter of the host; adds them, then their
     * databases, to made and the databases' vids to vids.
     */
    private static void addDatabases(long run, List<Object> made, List<String> vids) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        String host = "oracle-" + run + ".emulated";
        BackupJobRun.runAs(() -> {
            for (int i = 1; i <= 2; i++) {
                OracleRmanDiscoveryItem di = gr.save(new OracleRmanDiscoveryItem().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setHost(host)
                    .setSshPort(22).setDatabaseSid("ORA" + i).setOsUsername("oracle").setOsPassword("secret").setOsPasswordPrevious("secret")
                    .setDbPassword("secret").setDbPasswordPrevious("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setName(host + "/ORA" + i).setAdded(DatetimeUtils.getCurrentDatetime()));
                if (i == 1) {
                    made.add(context.getBean(PhysicalTransporterService.class).add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest()
                        .setOracleRmanDiscoveryItem(di).setName(host).setHost(host).setPort(9446).setLoadFactor(6)).getTransporterHost());
                }
                context.getBean(OracleRmanDiscoveryEmulator.class).emulateRefresh(di);
                OracleRmanDatabase database = gr.getSingleByAttribute(OracleRmanDatabase.class, null, "uuid", "emu-rman-db-" + di.getId());
                made.add(database);
                made.add(di);
                vids.add(InventoryTypeService.toVid(database));
            }
        });
    }

    private static void remove(long jobId, List<Object> made) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        if (jobId >= 0) {
            BackupJobRun.remove(jobId);
        }
        BackupJobRun.runAs(() -> {
            for (Object item : made) {
                if (item instanceof TransporterHost th) {
                    context.getBean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(th));
                } else {
                    gr.remove(gr.reattach(item));
                }
            }
        });
    }
}
