package com.company.product.hypervisors.nas.job;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A NAS backup job run, begun behind the licence check (the facades that save and run a job are licensed): the services below them run a
 * backup job of one file share of an emulated NAS; its step and its run succeed and the share has a recovery point in the repository,
 * which a backup copy job copies into another repository (its run and the next backup's run end with their post-run steps, the ICT
 * among them).
 */
class NasBackupJobTest {

    @Test
    void backsUpAFileShareOfAnEmulatedNasIntoARepository() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        try (NasShareJob made = NasShareJob.made("NAS backup")) {
            runAs.runAs(() -> context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {made.job.getId()})
                .setRunType(JobRunTask.RUN_TYPE.ALL)), BasicAccountInfo.createMasterSystem());
            List<Object> expected = List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecution.STATE.SUCCEEDED, made.repoId + ":1");
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < 120 && !expected.equals(result); i++) {
                Thread.sleep(1000);
                result.clear();
                runAs.runAs(() -> gr.read(() -> {
                    for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                        if (made.job.getId().equals(step.getJob().getId())) {
                            result.add(step.getState());
                        }
                    }
                    for (JobExecution execution : gr.getAll(JobExecution.class)) {
                        if (made.job.getId().equals(execution.getJob().getId())) {
                            result.add(execution.getState());
                        }
                    }
                    JobObject jo = gr.get(Job.class, made.job.getId()).getObjects().get(0);
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    result.add(bo == null ? null : bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                }), BasicAccountInfo.createMasterSystem());
            }
            for (int i = 0; i < 120 && context.getBean(JobExecutionService.class).isRunningNow(made.job); i++) {
                Thread.sleep(1000);
            }
            assertEquals(expected, result);

            String copyRepoId = RunningProduct.createLocalRepository(RunningProduct.admin(), "NAS copies", "/tmp/nas-copy-" + System.currentTimeMillis());
            long copyJobId = -1;
            try {
                copyJobId = BackupJobRun.copy(ApiConstants.HvType.NAS, "NAS backup copy " + made.job.getId(), copyRepoId, made.job.getId());
                assertEquals(List.of("SUCCEEDED", copyRepoId + ":1"), BackupJobRun.outcome(copyJobId));
                // the backup after the copy sweeps the copy job too
                BackupJobRun.run(made.job.getId());
                BackupJobRun.outcome(made.job.getId());
                assertEquals(List.of(List.of("SUCCEEDED"), List.of("SUCCEEDED", "SUCCEEDED")), List.of(BackupJobRun.postRuns(copyJobId),
                    BackupJobRun.postRuns(made.job.getId())));
            } finally {
                if (copyJobId >= 0) {
                    BackupJobRun.remove(copyJobId);
                }
                call(RunningProduct.admin(), "BackupManagement", "remove", "[" + copyRepoId + ",true]");
            }
        }
    }
}
