package com.company.product.hypervisors.aws.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.DatetimeUtils;

/**
 * AWS EC2 jobs, begun behind the licence check (the facades that save and run a job are licensed): the services below them add an AWS
 * account and refresh it through the hypervisor discovery service (the emulated discovery stores its inventory), save a backup job of
 * its two instances, last refreshed a day before, into a repository of the emulated transporter and a replication job of them, and run
 * both; each instance then has a recovery point in the repository and a replica AMI with a recovery point. A backup copy job copies the
 * backups into a second repository. A recovery or flash boot job and a failover or failback job are refused on save, even with no item.
 * Site recovery jobs of an AWS failover that names the replication job and of a failback of both AMIs run up to the launch of an instance
 * from an AMI, which the emulated plugin refuses. Removing the replication job with its targets removes the AMIs.
 */
class AwsBackupRunJobTest {

    @Test
    void backsUpAndReplicatesTwoInstancesOfAnEmulatedAwsAccount() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated AWS", "/tmp/aws-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        HypervisorDiscoveryService discovery = context.getBean(HypervisorDiscoveryService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<AwsDiscoveryItem> account = new ArrayList<>();
        List<Long> jobIds = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                account.add(gr.save(new AwsDiscoveryItem().setAccountId("000000000000").setType(AwsDiscoveryItem.TYPE.GLOBAL).setName("Emulated AWS " + run)
                    .setAccessKey("AKIAEMULATED").setSecretAccessKey("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).applyEditChanges()));
                discovery.refresh((RefreshRequest) new RefreshRequest().setDiscoveryItem(account.get(0)).setAsync(false));
                List<String> vids = new ArrayList<>();
                gr.write(() -> gr.getAll(Ec2Instance.class).stream().filter(vm -> account.get(0).getId().equals(vm.getRegion().getDiscoveryItem().getId()))
                    .forEach(vm -> vids.add(InventoryTypeService.toVid(gr.save(vm.setUpdated(DatetimeUtils.getCurrentDatetime().minusDays(1)))))));
                assertEquals(2, vids.size());
                for (Job.TYPE type : List.of(Job.TYPE.BACKUP, Job.TYPE.REPLICATION)) {
                    List<JobObjectDto> objects = new ArrayList<>();
                    vids.forEach(vid -> objects.add(new JobObjectDto().setSourceVid(vid).setPosition(objects.size())
                        .setTargetStorageVid(type == Job.TYPE.BACKUP ? "BACKUP_REPOSITORY-" + repoId : null)));
                    JobDto job = new JobDto().setType(ApiConstants.JOB_TYPE.valueOf(type.name())).setHvType(ApiConstants.HvType.AWS)
                        .setName("AWS " + type + " " + run).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK)
                        .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
                    jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId());
                }
                jobService.run(new RunJobRequest().setJobIds(jobIds.toArray(new Long[0])).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            List<String> outcome = new ArrayList<>();
            for (Long jobId : jobIds) {
                List<Job> job = new ArrayList<>();
                runAs.runAs(() -> job.add(gr.get(Job.class, jobId)), BasicAccountInfo.createMasterSystem());
                for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job.get(0))); i++) {
                    Thread.sleep(1000);
                }
                runAs.runAs(() -> gr.read(() -> {
                    for (JobObject jo : gr.get(Job.class, jobId).getObjects()) {
                        Object target = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                        outcome.add(target instanceof BackupObject bo ? bo.getBackupRepositoryId() + ":" + bo.getSavepoints().size()
                            : target instanceof Ami ami ? ami.getAmiId().substring(0, 7) + ":" + ami.getSavepoints().size() : null);
                    }
                    for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                        if (jobId.equals(step.getJob().getId())) {
                            outcome.add(step.getState().name());
                        }
                    }
                }), BasicAccountInfo.createMasterSystem());
            }
            assertEquals(List.of(repoId + ":1", repoId + ":1", "SUCCEEDED", "SUCCEEDED", "ami-emu:1", "ami-emu:1", "SUCCEEDED", "SUCCEEDED"), outcome);
            // a backup copy job of the backups saves and copies them into a second repository
            String copyRepoId = RunningProduct.createLocalRepository(session, "Emulated AWS copies", "/tmp/aws-copy-" + run);
            long copyJobId = -1;
            try {
                copyJobId = BackupJobRun.copy(ApiConstants.HvType.AWS, "AWS backup copy " + run, copyRepoId, jobIds.get(0));
                assertEquals(List.of("SUCCEEDED", "SUCCEEDED", copyRepoId + ":1", copyRepoId + ":1"), BackupJobRun.outcome(copyJobId));
            } finally {
                if (copyJobId >= 0) {
                    BackupJobRun.remove(copyJobId);
                }
                call(session, "BackupManagement", "remove", "[" + copyRepoId + ",true]");
            }
            runAs.runAs(() -> {
                // no AWS run strategy recovers or boots the backups, or fails the AMIs over or back outside a site recovery job: such a job
                // is refused on save, even with no item
                for (ApiConstants.JOB_TYPE type : List.of(ApiConstants.JOB_TYPE.RECOVERY_VMS, ApiConstants.JOB_TYPE.FLASH_BOOT,
                        ApiConstants.JOB_TYPE.REPLICA_FAILOVER, ApiConstants.JOB_TYPE.REPLICA_FAILBACK)) {
                    Exception refused = assertThrows(Exception.class, () -> jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(type)
                        .setHvType(ApiConstants.HvType.AWS).setName("AWS " + type + " " + run).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                        .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]))), type.name());
                    assertTrue(ExceptionUtils.getStackTrace(refused).contains("AWS EC2 does not support this job type"), ExceptionUtils.getStackTrace(refused));
                }
            }, BasicAccountInfo.createMasterSystem());
            SiteRecoveryActionExecution.STATE failed = SiteRecoveryActionExecution.STATE.FAILED;
            List<String> noInstance = List.of("The EC2 instance recovered from {0} was not found");
            runAs.runAs(() -> {
                // a failover action that names the replication job gets both AMIs from the ICT; the emulated plugin launches no instance
                // from a replica AMI (its recovery reports none): each item fails at the launch
                assertEquals(List.of(JobExecution.STATE.FAILED, failed, failed, noInstance, failed, noInstance, false, false),
                    siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.AWS_FAILOVER, null));
                // a failback of the AMIs, failed over to their source instances in their place, replicates those into new AMIs of the
                // region, then fails at the launch from them
                gr.write(() -> gr.get(Job.class, jobIds.get(1)).getObjects()
                    .forEach(jo -> ((Ami) InventoryUtils.get(gr, jo.getTargetVid())).setReplicationState(REPLICATION_STATE.FAILOVER)));
                assertEquals(List.of(JobExecution.STATE.FAILED, failed, failed, noInstance, failed, noInstance, true, true),
                    siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.AWS_FAILBACK, (item, replication) -> item.setTargetVid(replication.getSourceVid())
                        .setTargetLuVid(InventoryTypeService.toVid(((Ami) InventoryUtils.get(gr, replication.getTargetVid())).getRegion()))));
                List<Ami> amis = new ArrayList<>();
                gr.read(() -> gr.getAll(Ami.class).stream().filter(ami -> account.get(0).getId().equals(ami.getRegion().getDiscoveryItem().getId()))
                    .forEach(amis::add));
                assertEquals(4, amis.size());
            }, BasicAccountInfo.createMasterSystem());
            List<Long> amis = new ArrayList<>();
            runAs.runAs(() -> {
                gr.read(() -> gr.get(Job.class, jobIds.get(1)).getObjects().forEach(jo -> amis.add(InventoryTypeService.getIdFromVid(jo.getTargetVid()))));
                while (jobIds.size() > 2) {
                    jobService.remove(gr.get(Job.class, jobIds.remove(2)), true);
                }
                jobService.remove(gr.get(Job.class, jobIds.remove(1)), false);
                for (int i = 0; i < 30 && amis.stream().anyMatch(id -> gr.get(Ami.class, id) != null); i++) {
                    Thread.sleep(1000);
                }
                assertEquals(List.of(), amis.stream().filter(id -> gr.get(Ami.class, id) != null).toList());
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            runAs.runAs(() -> {
                for (Long jobId : jobIds) {
                    jobService.remove(gr.get(Job.class, jobId), false);
                }
                if (!account.isEmpty()) {
                    discovery.remove((RemoveDiscoveryItemRequest) new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(AwsDiscoveryItem.class, account.get(0).getId())).setAsync(false));
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * Runs a site recovery job of one AWS action of the given type, whose items are the replica AMIs of the replication job (the second of
     * the jobs), each completed by the given function from its replication job object; with no function, the action names the
     * replication job instead, and the ICT gives it the AMIs. Answers the state of the run, of the action and of each item with the
     * reasons that the log gives for its failed steps (the item named {0}), and for each item whether its target is an instance.
     */
    private static List<Object> siteRecovery(List<Long> jobIds, SiteRecoveryActionDto.TYPE type, BiConsumer<JobObjectDto, JobObject> itemOf)
            throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        List<JobObjectDto> items = new ArrayList<>();
        if (itemOf != null) {
            gr.read(() -> gr.get(Job.class, jobIds.get(1)).getObjects().forEach(replication -> {
                items.add(new JobObjectDto().setSourceVid(replication.getTargetVid()).setPosition(replication.getPosition()));
                itemOf.accept(items.getLast(), replication);
            }));
        }
        SiteRecoveryActionDto action = new SiteRecoveryActionDto().setType(type).setPosition(0).setUuid(UUID.randomUUID().toString()).setEnabled(true)
            .setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT).setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP)
            .setActionMode(SiteRecoveryActionDto.ACTION_MODE.PARALLEL)
            .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerSourceVmsOff(true).setPowerVmsOn(false))
            .setObjects(items.toArray(new JobObjectDto[0])).setContainers(itemOf != null ? null : new JobContainerDto[] {new JobContainerDto()
                .setPosition(0).setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, jobIds.get(1))))});
        String name = "AWS " + type + " " + UUID.randomUUID();
        Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY).setHvType(ApiConstants.HvType.AWS)
            .setName(name).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
            .setObjects(new JobObjectDto[0]).setActions(new SiteRecoveryActionDto[] {action}))).getJobId();
        jobIds.add(id);
        // the ICT that the save queued has ended, or this one runs it
        while (context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_JOB_GROUP_CHANGE)).isConcurrentIctSkip()) {
            Thread.sleep(500);
        }
        Job job = gr.get(Job.class, id);
        jobService.run(new RunJobRequest().setJobIds(new Long[] {id}).setRunType(JobRunTask.RUN_TYPE.ALL)
            .setSiteRecoveryRunType(JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN));
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
            Thread.sleep(1000);
        }
        List<Object> outcome = new ArrayList<>();
        List<String> log = Files.readAllLines(Path.of("logs/product.log")).stream().filter(line -> line.contains("[" + name + "] ")
            && line.contains(" ended with FAILED ")).toList();
        gr.read(() -> {
            for (JobExecution execution : gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, id))) {
                outcome.add(execution.getState());
                for (SiteRecoveryActionExecution actionExecution : context.getBean(SiteRecoveryActionExecutionService.class).getByJobExecution(execution)) {
                    outcome.add(actionExecution.getState());
                    gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", actionExecution)
                        .forEach(item -> outcome.addAll(List.of(item.getState(), log.stream().filter(line -> line.contains(item.getItemName()))
                            .map(line -> line.replaceAll(".* Reason: ([\\w.]+Exception: )?", "").replace(item.getItemName(), "{0}")).distinct().toList())));
                }
            }
            for (JobObject item : gr.get(Job.class, id).getActions().get(0).getObjects()) {
                outcome.add(item.getTargetVid() != null && InventoryUtils.get(gr, item.getTargetVid()) instanceof Ec2Instance);
            }
        });
        return outcome;
    }
}
