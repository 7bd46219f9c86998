package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

/**
 * A flash boot job of the two backups of {@link ProxmoxBackup} on the node of the emulated Proxmox server, begun behind the licence
 * check (the facades that save and run a job are licensed): the services below them save the job and run it through the Proxmox flash
 * boot strategies to the plugin call of the data copy of each backup, which the emulated Proxmox plugin refuses (README).
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxFlashBootJobTest {

    @Test
    void runsTheFlashBootOfTwoBackupsToTheEmulatedPlugin() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        List<Long> jobId = new ArrayList<>();
        List<String> states = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            List<JobObjectDto> objects = new ArrayList<>();
            gr.read(() -> {
                ProxmoxHost node = gr.getSingleByAttribute(ProxmoxHost.class, null, "discoveryItem", gr.get(backup.discoveryItem.getClass(), backup.discoveryItem.getId()));
                ProxmoxStorage storage = gr.getAll(ProxmoxStorage.class).stream().filter(s -> s.getHosts().contains(node)).findFirst().orElseThrow();
                for (Long id : backup.backupObjectIds) {
                    objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(gr.get(BackupObject.class, id))).setTargetLuVid(InventoryTypeService.toVid(node))
                        .setTargetStorageVid(InventoryTypeService.toVid(storage)).setTargetName("booted-" + id).setPosition(objects.size()));
                }
            });
            jobId.add(jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.FLASH_BOOT).setHvType(ApiConstants.HvType.PROXMOX)
                .setName("Proxmox flash boot " + System.currentTimeMillis()).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK)
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerVmsOn(true).setGenerateMac(false)).setSchedules(new ScheduleDto[0])
                .setObjects(objects.toArray(new JobObjectDto[0])))).getJobId());
            Job job = gr.get(Job.class, jobId.get(0));
            jobService.run(new RunJobRequest().setJobIds(new Long[] {job.getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
                Thread.sleep(1000);
            }
            gr.read(() -> gr.getAll(JobExecutionStep.class).stream().filter(step -> job.getId().equals(step.getJob().getId()))
                .forEach(step -> states.add(step.getState() + " " + gr.get(Job.class, job.getId()).getObjects().stream()
                    .filter(jo -> jo.getSourceVid().equals(step.getSourceVid())).findFirst().orElseThrow().getJobObjectRuntimeInfo().getStatus())));
            jobService.remove(gr.get(Job.class, job.getId()), false);
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of("FAILED FAILED", "FAILED FAILED"), states);
        assertEquals(List.of("emu-vm-100: FlashBootDataCopy failed: FeatureNotSupportedException",
            "emu-vm-101: FlashBootDataCopy failed: FeatureNotSupportedException"), BackupJobRun.failureReasons(jobId.get(0)));
    }
}
