package com.company.product.hypervisors.physical.job.run;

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
import com.company.product.emulation.plugin.physical.discovery.PhysicalDiscoveryEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A backup job run of physical machines, begun behind the licence check (the facades that add a machine, save and run a job are
 * licensed): the services below them add two Windows machines, whose refresh the emulated discovery serves, save a backup job of them
 * into a repository of the emulated transporter and run it; each machine then has a recovery point in the repository.
 */
class PhysicalBackupRunJobTest {

    @Test
    void backsUpTwoEmulatedPhysicalMachinesIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated machines", "/tmp/physical-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        PhysicalDiscoveryService discovery = context.getBean(PhysicalDiscoveryService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<PhysicalDiscoveryItem> machines = new ArrayList<>();
        List<Job> job = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                List<JobObjectDto> objects = new ArrayList<>();
                for (String host : List.of("pm1-" + run + ".emulated", "pm2-" + run + ".emulated")) {
                    machines.add(discovery.create(new CreatePhysicalDiscoveryItemRequest().setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setName(host)
                        .setHost(host).setSshPort(22).setUsername("Administrator").setPassword("secret")));
                    discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(machines.getLast()).setAsync(false));
                    gr.read(() -> objects.add(new JobObjectDto().setPosition(objects.size()).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                        .setSourceVid(InventoryTypeService.toVid(context.getBean(PhysicalDiscoveryEmulator.class).findEmulatedMachine(machines.getLast())))));
                }
                JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.PHYSICAL).setName("Physical backup " + run)
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
                job.add(gr.get(Job.class, jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId()));
                jobService.run(new RunJobRequest().setJobIds(new Long[] {job.getFirst().getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job.getFirst())); i++) {
                Thread.sleep(1000);
            }
            List<String> outcome = new ArrayList<>();
            runAs.runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, job.getFirst().getId()).getObjects()) {
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    outcome.add(bo == null ? null : bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                }
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (job.getFirst().getId().equals(step.getJob().getId())) {
                        outcome.add(step.getState().name());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(repoId + ":1", repoId + ":1", "SUCCEEDED", "SUCCEEDED"), outcome);
        } finally {
            runAs.runAs(() -> {
                if (!job.isEmpty()) {
                    jobService.remove(gr.get(Job.class, job.getFirst().getId()), false);
                }
                for (PhysicalDiscoveryItem di : machines) {
                    discovery.remove(gr.get(PhysicalDiscoveryItem.class, di.getId()));
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }
}
