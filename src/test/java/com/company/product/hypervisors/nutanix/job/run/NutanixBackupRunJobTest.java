package com.company.product.hypervisors.nutanix.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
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
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run, begun behind the licence check (the facades that add a Nutanix server, save and run a job are licensed): the
 * services below them add a Nutanix server that the emulated plugin serves (its node refreshes), save a backup job of its two VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point in the repository. The test removes what it adds, the server
 * with its VMs through the hypervisor discovery service, which reaches the Nutanix integration.
 */
class NutanixBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedNutanixServerIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated AHV", "/tmp/nutanix-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Object> made = new ArrayList<>();
        List<String> vmVids = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                NutanixDiscoveryItem di = gr.save(new NutanixDiscoveryItem().setType(NutanixDiscoveryItem.TYPE.CLUSTER).setName("Emulated AHV")
                    .setHost("ahv.emulated").setPort(9440).setSshPort(22).setUsername("admin").setPassword("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmToProceed(false).setConfirmed(true)
                    .setHostBelongsToClusterAlarmShowed(false).applyEditChanges());
                made.add(di);
                context.getBean(NutanixDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                // the node refreshes, as a backup run does for a VM on it
                NutanixHost node = context.getBean(HostService.class).getByDiscoveryItem(di).getFirst();
                assertEquals(Hierarchical.CONDITION.NORMAL, context.getBean(HypervisorDiscoveryService.class).refresh(node).getCondition());
                List<JobObjectDto> objects = new ArrayList<>();
                gr.read(() -> {
                    for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                        if (di.getId().equals(vm.getCluster().getDiscoveryItem().getId())) {
                            vmVids.add(InventoryTypeService.toVid(vm));
                            objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                                .setPosition(objects.size()));
                        }
                    }
                });
                assertEquals(2, objects.size());
                JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setHvType(ApiConstants.HvType.NUTANIX).setName("Nutanix backup " + run)
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
                made.add(gr.get(Job.class, jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId()));
                jobService.run(new RunJobRequest().setJobIds(new Long[] {((Job) made.get(1)).getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            Job job = (Job) made.get(1);
            List<String> recoveryPoints = new ArrayList<>();
            List<JobExecutionStep.STATE> states = new ArrayList<>();
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
                Thread.sleep(1000);
            }
            runAs.runAs(() -> gr.read(() -> {
                for (JobObject jo : gr.get(Job.class, job.getId()).getObjects()) {
                    BackupObject bo = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                    recoveryPoints.add(bo == null ? null : bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size());
                }
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (job.getId().equals(step.getJob().getId())) {
                        states.add(step.getState());
                    }
                }
            }), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), states);
            assertEquals(List.of(repoId + ":1", repoId + ":1"), recoveryPoints);
        } finally {
            runAs.runAs(() -> {
                if (made.size() > 1) {
                    jobService.remove(gr.get(Job.class, ((Job) made.get(1)).getId()), false);
                }
                if (!made.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(NutanixDiscoveryItem.class, ((NutanixDiscoveryItem) made.get(0)).getId())));
                    left.add(gr.get(NutanixDiscoveryItem.class, ((NutanixDiscoveryItem) made.get(0)).getId()));
                    vmVids.forEach(vid -> left.add(InventoryUtils.get(gr, vid)));
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(Arrays.asList(null, null, null), left);
    }
}
