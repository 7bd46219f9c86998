package com.company.product.hypervisors.hyperv.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run, begun behind the licence check (the facades that add a Hyper-V host, save and run a job are licensed): the
 * services below them add a Hyper-V host that the emulated discovery fills, save a backup job of its two VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point, which the job facade lists.
 */
class HypervBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedHypervHostIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated Hyper-V", "/tmp/hyperv-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Long> made = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                HypervDiscoveryItem di = gr.save(new HypervDiscoveryItem().setType(HypervDiscoveryItem.TYPE.HOST).setName("Emulated Hyper-V").setPort(5986)
                    .setHost("hyperv.emulated").setUsername("admin").setPassword("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmed(true));
                made.add(di.getId());
                context.getBean(RefreshDiscoveryItemOperation.class).run(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
                List<JobObjectDto> objects = new ArrayList<>();
                gr.read(() -> {
                    for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                        if (di.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                            objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                                .setPosition(objects.size()));
                        }
                    }
                });
                assertEquals(2, objects.size());
                JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.HYPERV).setName("Hyper-V backup " + run)
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
                made.add(jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId());
                jobs.add(gr.get(Job.class, made.get(1)));
                jobService.run(new RunJobRequest().setJobIds(new Long[] {made.get(1)}).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            Job job = jobs.get(0);
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
                Thread.sleep(1000);
            }
            List<JobExecutionStep.STATE> states = new ArrayList<>();
            List<String> backupObjects = new ArrayList<>();
            runAs.runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, job.getId()).getObjects()) {
                    backupObjects.add(jo.getTargetVid());
                }
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (job.getId().equals(step.getJob().getId())) {
                        states.add(step.getState());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), states);
            for (String vid : backupObjects) {
                String savepoints = call(session, "JobManagement", "getSavepoints", "[\"" + vid + "\",null]");
                assertEquals(1, savepoints.split("\"lastUncorruptedRemaining\"").length - 1, savepoints);
            }
        } finally {
            runAs.runAs(() -> {
                if (made.size() > 1) {
                    jobService.remove(gr.get(Job.class, made.get(1)), false);
                }
                if (!made.isEmpty()) {
                    context.getBean(RemoveDiscoveryItemOperation.class).run(gr.get(HypervDiscoveryItem.class, made.get(0)));
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }
}
