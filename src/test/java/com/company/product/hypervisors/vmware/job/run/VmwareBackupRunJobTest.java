package com.company.product.hypervisors.vmware.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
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
import com.company.product.services.snapshot.SnapshotService;
import com.google.gson.JsonParser;

/**
 * A backup job run, begun behind the licence check (the facades that save and run a job are licensed): the services below them save a
 * backup job of the two VMs of an emulated vCenter into a repository of the emulated transporter and run it; each VM then has a recovery
 * point in the repository, which the job facade lists; a recovery job then recovers the first VM from its backup into the vCenter (removing the
 * recovery job destroys the recovered VM again). A VM of the emulated vCenter also takes a protective snapshot.
 */
class VmwareBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedVcenterIntoARepository() throws Exception {
        Long diId = EmulatedVcenter.discoveryItemIds().get(0);
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated vCenter", "/tmp/vmware-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Long> jobIds = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                List<JobObjectDto> objects = new ArrayList<>();
                gr.read(() -> {
                    for (VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class)) {
                        if (diId.equals(vm.getDiscoveryItem().getId())) {
                            objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                                .setPosition(objects.size()));
                        }
                    }
                });
                assertEquals(2, objects.size());
                JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.VMWARE).setName("VMware backup " + run)
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
                jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId());
                jobs.add(gr.get(Job.class, jobIds.get(0)));
                jobService.run(new RunJobRequest().setJobIds(jobIds.toArray(new Long[0])).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            Job job = jobs.get(0);
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
                Thread.sleep(1000);
            }
            List<JobExecutionStep.STATE> states = new ArrayList<>();
            List<String> backupObjects = new ArrayList<>();
            runAs.runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, job.getId()).getObjects()) {
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    backupObjects.add(bo == null ? null : bo.getBackupRepositoryId() + ":" + InventoryTypeService.toVid(bo));
                }
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (job.getId().equals(step.getJob().getId())) {
                        states.add(step.getState());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), states);
            List<String> recoveryPoints = new ArrayList<>();
            for (String bo : backupObjects) {
                String vid = bo.substring(bo.indexOf(':') + 1);
                recoveryPoints.add(bo.substring(0, bo.indexOf(':')) + ":" + JsonParser.parseString(call(session, "JobManagement", "getSavepoints",
                    "[\"" + vid + "\",null]")).getAsJsonObject().getAsJsonArray("result").size());
            }
            assertEquals(List.of(repoId + ":1", repoId + ":1"), recoveryPoints);
            runAs.runAs(() -> {
                JobObjectDto object = new JobObjectDto().setSourceVid(backupObjects.get(0).substring(backupObjects.get(0).indexOf(':') + 1))
                    .setTargetName("recovered " + run).setPosition(0);
                gr.read(() -> {
                    object.setTargetLuVid(InventoryTypeService.toVid(gr.getAll(EsxHost.class).stream()
                        .filter(host -> diId.equals(host.getDiscoveryItem().getId())).findFirst().orElseThrow()));
                    object.setTargetStorageVid(InventoryTypeService.toVid(gr.getAll(Datastore.class).stream()
                        .filter(datastore -> diId.equals(datastore.getDiscoveryItem().getId())).findFirst().orElseThrow()));
                    BackupObject bo = InventoryUtils.get(gr, object.getSourceVid());
                    object.setMappings(bo.getSavepoints().get(0).getVirtualDisks().stream().map(disk -> new ComponentMappingDto()
                        .setSourceVid(InventoryTypeService.toVid(disk)).setTargetVid(object.getTargetStorageVid())
                        .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new));
                });
                JobDto recovery = new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_VMS).setHvType(ApiConstants.HvType.VMWARE)
                    .setName("VMware recovery " + run).setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerVmsOn(false).setGenerateMac(false)
                        .setRecoveryType(ApiConstants.RECOVERY_TYPE.PRODUCTION))
                    .setSchedules(new ScheduleDto[0])
                    .setObjects(new JobObjectDto[] {object});
                jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(recovery)).getJobId());
                jobs.add(gr.get(Job.class, jobIds.get(1)));
                jobService.run(new RunJobRequest().setJobIds(new Long[] {jobIds.get(1)}).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(jobs.get(1))); i++) {
                Thread.sleep(1000);
            }
            List<String> recoveries = new ArrayList<>();
            runAs.runAs(() -> gr.read(() -> {
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (jobIds.get(1).equals(step.getJob().getId())) {
                        recoveries.add(step.getState() + " " + gr.get(Job.class, jobIds.get(1)).getObjects().get(0).getTargetVid());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
            assertEquals(1, recoveries.size());
            assertTrue(recoveries.get(0).startsWith("SUCCEEDED VM-"), recoveries.get(0));
        } finally {
            runAs.runAs(() -> {
                for (Long id : jobIds) {
                    jobService.remove(gr.get(Job.class, id), false);
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * The protective snapshot that a recovery into a VM or a malware scan takes before it installs its agent: taken on the emulated vSphere
     * and removed again.
     */
    @Test
    void takesAProtectiveSnapshotOfAVmOfAnEmulatedVcenter() throws Exception {
        Long diId = EmulatedVcenter.discoveryItemIds().get(1);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        SnapshotService snapshots = context.getBean(SnapshotService.class);
        List<Boolean> failed = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            VirtualMachine vm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) gr.getAllSortedByName(VirtualMachine.class).stream().filter(it -> diId.equals(it.getDiscoveryItem().getId()))
                        .findFirst().orElseThrow();
                }
            });
            DoVmSnapshotActionResponse taken = snapshots.createSnapshot(vm);
            failed.add(taken.isFailed() || taken.getSnapshotId() == null);
            failed.add(snapshots.destroySnapshot(vm, taken.getSnapshotId()).isFailed());
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(false, false), failed);
    }
}
