package com.company.product.hypervisors.oraclerman.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run, begun behind the licence check (the facades that save and run a job are licensed): two Oracle RMAN discovery
 * items, each added with the transporter of its host, are filled by the emulated discovery with a database each (the product has no
 * refresh of an Oracle RMAN discovery item to run it from); a backup job of both databases runs RMAN through the emulated transporter,
 * and each database then has a recovery point. Scheduled runs then take a full (level 0) backup, as the databases have none, and
 * after it an incremental one.
 */
class OracleRmanBackupRunJobTest {

    @Test
    void backsUpTwoEmulatedDatabasesWithRman() throws Exception {
        long run = System.currentTimeMillis();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Object> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        long jobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                for (int i = 1; i <= 2; i++) {
                    String host = "oracle" + i + "-" + run + ".emulated";
                    OracleRmanDiscoveryItem di = gr.save(new OracleRmanDiscoveryItem().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setHost(host)
                        .setSshPort(22).setDatabaseSid("EMU").setOsUsername("oracle").setOsPassword("secret").setOsPasswordPrevious("secret")
                        .setDbPassword("secret").setDbPasswordPrevious("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                        .setName(host).setAdded(DatetimeUtils.getCurrentDatetime()));
                    made.add(context.getBean(PhysicalTransporterService.class).add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest()
                        .setOracleRmanDiscoveryItem(di).setName(host).setHost(host).setPort(9446).setLoadFactor(6)).getTransporterHost());
                    context.getBean(OracleRmanDiscoveryEmulator.class).emulateRefresh(di);
                    OracleRmanDatabase database = gr.getSingleByAttribute(OracleRmanDatabase.class, null, "uuid", "emu-rman-db-" + di.getId());
                    made.add(database);
                    made.add(di);
                    vids.add(InventoryTypeService.toVid(database));
                }
            });
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.ORACLERMAN, "RMAN backup " + run, null, vids);
            List<String> outcome = BackupJobRun.outcome(jobId);
            BackupJobRun.runAs(() -> gr.read(() -> vids.forEach(vid -> outcome.add(
                String.valueOf(gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(vid)).getSavepoints().size())))));
            assertEquals(Arrays.asList("SUCCEEDED", "SUCCEEDED", null, null, "1", "1"), outcome);
            // Two scheduled runs: the first finds no level 0 backup (SQL*Plus asks the emulated host for the last one) and takes one;
            // the second finds it, taken today, and backs up incrementally. The level is in each backup piece's name.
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
                .forEach(sp -> levels.add(sp.getBackupPiece().replaceAll(".*_nnnd(\\d)_.*", "$1"))))));
            assertEquals(Arrays.asList("1", "0", "1", "1", "0", "1"), levels);
        } finally {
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
}
