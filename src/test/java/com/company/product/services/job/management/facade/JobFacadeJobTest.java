package com.company.product.services.job.management.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelMetadata;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

/**
 * Jobs of the jobs page on an installation without licence: the list can be read, creating a backup job is refused by the licence; a
 * job saved behind the check is opened, listed and removed; a recovery of backups from tape saved behind it is read back, and refused with a target that is no repository;
 * a cloned job and jobs moved to another repository keep their retention; the replicas of a replication job are not deleted while it
 * targets them, and a stop of the whole job stops its run; a job saved with a schedule of no position leaves no scheduler entry once removed;
 * a schedule saved without its enabled flag is stored disabled; a recovery point moved to retention by schedule has its new expiration
 * date in its metadata.
 */
class JobFacadeJobTest {

    @Test
    void listsNoJobsOnANewInstallation() throws Exception {
        HttpClient session = RunningProduct.admin();
        String list = call(session, "JobManagement", "getListJobs", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
        assertTrue(list.contains("\"children\":[]") && list.contains("\"totalCount\":0"), list);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"Facade job\"]").contains("\"ids\":[]"));
        assertTrue(call(session, "JobManagement", "isDataConsistencyCheckRequired", "null").contains("\"result\":false"));
    }

    @Test
    void creatingABackupJobIsRefusedByTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        assertTrue(call(session, "LicensingManagement", "canDo", "[\"JOB_CAN_CREATE_BACKUP\",false]").contains("\"result\":false"));
        String saved = call(session, "JobManagement", "saveJob", "[{\"job\":{\"type\":\"BACKUP\",\"hvType\":\"PROXMOX\",\"name\":\"Facade job\"}}]");
        assertTrue(saved.contains("\"type\":\"exception\"") && saved.contains("Access Denied"), saved);
        assertTrue(call(session, "JobManagement", "getJobId", "[\"Facade job\"]").contains("\"ids\":[]"));
    }

    /** A NAS backup job, saved and run behind the licence check, is opened, its backup's recovery points are listed and it is removed. */
    @Test
    void aRunJobIsOpenedItsRecoveryPointsListedAndItIsRemoved() throws Exception {
        try (NasShareJob made = NasShareJob.made("Facade removed")) {
            String backup = made.backUp();
            HttpClient session = RunningProduct.admin();
            String points = call(session, "JobManagement", "getSavepoints", "[\"" + backup + "\",null]");
            assertTrue(points.contains("\"result\":[{") && !points.contains("\"type\":\"exception\""), points);
            Matcher lock = Pattern.compile("\"lockUuid\":\"([^\"]+)\"").matcher(call(session, "JobManagement", "getJobForEditing", "[" + made.job.getId() + ",null]"));
            assertTrue(lock.find());
            String opened = call(RunningProduct.admin(), "JobManagement", "getJobForEditing", "[" + made.job.getId() + ",null]");
            assertTrue(opened.contains("The job is in use: editing") && !opened.contains("services.job.lock"), opened);
            call(session, "JobManagement", "dropExclusiveLock", "[\"" + lock.group(1) + "\",\"BACKUP\"]");
            String removed = call(session, "JobManagement", "remove", "[" + made.job.getId() + ",false]");
            assertTrue(removed.contains("\"result\":{\"result\":\"OK\"}"), removed);
            made.job = null;
        }
    }

    /**
     * A recovery of backups from tape into a repository (a job of no hypervisor), saved through the job service behind the licence
     * check, is read back with the repository as its container's target; a transporter as target is refused.
     */
    @Test
    void aRecoveryOfBackupsFromTapeIsSavedAndReadBack() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        String name = "Facade tape " + UUID.randomUUID();
        String repoId = RunningProduct.createLocalRepository(session, name, "/tmp/facade-tape-" + name.substring(12));
        String repoVid = "BACKUP_REPOSITORY-" + repoId;
        List<Object> outcome = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                for (String target : List.of(InventoryTypeService.toVid(context.getBean(TransporterService.class).getLocalTransporter()), repoVid)) {
                    try {
                        Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                            .setHvType(ApiConstants.HvType.NONE).setName(name).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                            .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {new JobContainerDto()
                                .setSourceVid(repoVid).setPosition(0).setTargetVid(new String[] {target})}))).getJobId();
                        JobDto read = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, id));
                        outcome.addAll(List.of(read.getType(), read.getHvType(), read.getName(), List.of(read.getContainers()[0].getTargetVid())));
                        jobService.remove(gr.get(Job.class, id), false);
                    } catch (Exception refused) {
                        outcome.add(ExceptionUtils.getRootCauseMessage(refused).replaceAll(".*: ", ""));
                    }
                }
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(List.of("The target storage of the job is not valid", ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE, ApiConstants.HvType.NONE,
            name, List.of(repoVid)), outcome);
    }

    /** A job saved behind the licence check with a schedule of no position is queued at position 1, and its removal takes the entry out. */
    @Test
    void aJobSavedWithAScheduleOfNoPositionLeavesNoSchedulerEntryOnceRemoved() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        ScheduleService scheduler = context.getBean(ScheduleService.class);
        HttpClient session = RunningProduct.admin();
        String repoVid = "BACKUP_REPOSITORY-" + RunningProduct.createLocalRepository(session, "Facade unpositioned", "/tmp/facade-unpositioned-" + System.nanoTime());
        List<Boolean> queued = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                Job job = gr.get(Job.class, jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                    .setHvType(ApiConstants.HvType.NONE).setName("Facade unpositioned").setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[] {new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.PERIODICALLY).setEvery(5)
                        .setEveryType(ApiConstants.EveryType.MINUTE).setTimezone("UTC")}).setObjects(new JobObjectDto[0]).setContainers(
                        new JobContainerDto[] {new JobContainerDto().setSourceVid(repoVid).setPosition(0).setTargetVid(new String[] {repoVid})}))).getJobId());
                String entry = "REGULAR_" + InventoryTypeService.toVid(job) + "_1";
                for (int i = 0; i < 40 && scheduler.get(entry) == null; i++) {
                    Thread.sleep(500);
                }
                queued.add(scheduler.get(entry) != null);
                jobService.remove(job, false);
                queued.add(scheduler.get(entry) != null);
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoVid.substring(18) + ",true]");
        }
        assertEquals(List.of(true, false), queued);
    }

    @Test
    void aScheduleSavedWithoutItsEnabledFlagIsStoredDisabled() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        HttpClient session = RunningProduct.admin();
        String repoVid = "BACKUP_REPOSITORY-" + RunningProduct.createLocalRepository(session, "Facade no enabled flag", "/tmp/facade-no-enabled-" + System.nanoTime());
        List<Boolean> enabled = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                    .setHvType(ApiConstants.HvType.NONE).setName("Facade no enabled flag").setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[] {new ScheduleDto().setType(ApiConstants.ScheduleType.PERIODICALLY).setEvery(5)
                        .setEveryType(ApiConstants.EveryType.MINUTE).setTimezone("UTC")}).setObjects(new JobObjectDto[0]).setContainers(
                        new JobContainerDto[] {new JobContainerDto().setSourceVid(repoVid).setPosition(0).setTargetVid(new String[] {repoVid})}))).getJobId();
                gr.read(() -> gr.get(Job.class, id).getJobSchedules().forEach(schedule -> enabled.add(schedule.getEnabled())));
                jobService.remove(gr.get(Job.class, id), false);
            }, BasicAccountInfo.createMasterSystem());
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoVid.substring(18) + ",true]");
        }
        assertEquals(List.of(false), enabled);
    }

    /**
     * A NAS backup job keeping five recovery points is cloned, and the job and its clone are moved to another repository through the
     * router: all keep the retention, as the job read back (JobDtoConversionService) hands it to the save in its options.
     */
    @Test
    void aClonedJobAndJobsMovedToAnotherRepositoryKeepTheirRetention() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        HttpClient session = RunningProduct.admin();
        try (NasShareJob made = NasShareJob.made("Facade retention")) {
            List<Long> ids = new ArrayList<>(List.of(made.job.getId()));
            // The clone is saved as the job facade's cloneJob saves it (the router refuses it without a licence to create the job).
            runAs.runAs(() -> {
                JobService jobService = context.getBean(JobService.class);
                jobService.saveJobRetentionPolicy(new SaveJobRetentionPolicyRequest(made.job,
                    new RetentionPolicyDto().setRetentionMode(ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET).setMaxCount(5)));
                JobDto source = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, made.job.getId())).setId(null).setName("Facade clone");
                ids.add(jobService.saveJob(new SaveJobRequest().setDto(source).setHvType(CommonConstants.HvType.NAS).setEnabled(false)
                    .setOrigin(SaveJobRequest.SAVE_ORIGIN.CLONE)).getJobId());
            }, BasicAccountInfo.createMasterSystem());
            String repoId = RunningProduct.createLocalRepository(session, "Facade moved", "/tmp/facade-moved-" + System.currentTimeMillis());
            List<Object> kept = new ArrayList<>();
            try {
                String moved = call(session, "JobManagement", "changeBulkJobsDestination", "[{\"jobIds\":[" + ids.get(0) + "," + ids.get(1)
                    + "],\"destinationVid\":\"BACKUP_REPOSITORY-" + repoId + "\",\"keepOldBackups\":true}]");
                assertTrue(!moved.contains("\"type\":\"exception\""), moved);
                runAs.runAs(() -> gr.read(() -> {
                    for (Long id : ids) {
                        Job job = gr.get(Job.class, id);
                        kept.addAll(Arrays.asList(job.getJobOptions().getMaxSavepointCount(), job.getObjects().get(0).getTargetStorageVid()));
                    }
                }), BasicAccountInfo.createMasterSystem());
            } finally {
                call(session, "JobManagement", "remove", "[" + ids.get(1) + ",false]");
                call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            }
            assertEquals(List.of(5, "BACKUP_REPOSITORY-" + repoId, 5, "BACKUP_REPOSITORY-" + repoId), kept);
        }
    }

    /**
     * A NAS backup job whose recovery point a schedule keeping seven days made under the job's retention moves to retention by
     * schedule: the point's metadata takes the expiration date that the move gives the point.
     */
    @Test
    void aRecoveryPointMovedToRetentionByScheduleHasItsExpirationDateInItsMetadata() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        try (NasShareJob made = NasShareJob.made("Facade schedule retention")) {
            String backup = made.backUp();
            List<Object> expired = new ArrayList<>();
            context.getBean(RunAsService.class).runAs(() -> {
                BackupObject bo = InventoryUtils.get(gr, backup);
                // The point as a run of the schedule makes it while the job keeps its own retention.
                gr.write(() -> gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId())
                    .forEach(sp -> gr.save(sp.setScheduleName("Facade daily").setUseJobRetention(true))));
                JobDto dto = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, made.job.getId())).setScheduleRetention(true)
                    .setSchedules(new ScheduleDto[] {new ScheduleDto().setName("Facade daily").setEnabled(false).setTimezone("UTC")
                        .setScheduleRetentionType(ApiConstants.ScheduleRetentionType.PERIODIC)
                        .setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.DAYS).setCustomKeepSavepointCount(7)});
                context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(dto).setHvType(CommonConstants.HvType.NAS));
                gr.read(() -> gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId()).forEach(sp -> {
                    FileLevelMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), FileLevelMetadata.class);
                    expired.addAll(Arrays.asList(sp.getExpirationDate() != null, sp.getExpirationDate() == null ? null : sp.getExpirationDate().getMillis(),
                        metadata == null || metadata.getExpired() == null ? null : metadata.getExpired().getMillis()));
                }));
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(Arrays.asList(true, expired.get(1), expired.get(1)), expired);
        }
    }

    /**
     * A Hyper-V replication job of two VMs of an emulated host, saved and run behind the licence check: the router refuses to delete
     * its replicas while it targets them (canDeleteReplicas answers false), a stop of the whole job (ALL) stops its next run, and once
     * the job is removed without its targets the replicas can be deleted.
     */
    @Test
    void replicasOfAReplicationJobAreNotDeletedAndAStopOfTheWholeJobStopsItsRun() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        HttpClient session = RunningProduct.admin();
        List<Long> ids = new ArrayList<>();
        List<Object> outcome = new ArrayList<>();
        try {
            runAs.runAs(() -> {
                HypervDiscoveryItem di = gr.save(new HypervDiscoveryItem().setType(HypervDiscoveryItem.TYPE.HOST).setName("Facade Hyper-V").setPort(5986)
                    .setHost("facade-" + System.currentTimeMillis() + ".emulated").setUsername("admin").setPassword("secret")
                    .setStateInfo(StateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmed(true));
                ids.add(di.getId());
                context.getBean(HypervisorDiscoveryService.class).refresh((RefreshRequest) new RefreshRequest().setDiscoveryItem(di).setAsync(false));
                List<JobObjectDto> objects = new ArrayList<>();
                gr.read(() -> gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getHost().getDiscoveryItem().getId()))
                    .forEach(vm -> objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setPosition(objects.size())
                        .setTargetLuVid(InventoryTypeService.toVid(vm.getHost()))
                        .setTargetStorageVid(InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host", vm.getHost()))))));
                ids.add(jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION).setHvType(ApiConstants.HvType.HYPERV)
                    .setName("Facade replication " + di.getId()).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK)
                    .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                    .setObjects(objects.toArray(JobObjectDto[]::new)))).getJobId());
                // The changes tracked after the save map the disks of the VMs (a run of them at the same time skips).
                while (context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    CommonConstants.HvType.HYPERV)).isConcurrentIctSkip()) {
                    Thread.sleep(500);
                }
            }, BasicAccountInfo.createMasterSystem());
            outcome.add(runReplication(ids.get(1), false));
            List<String> replicas = new ArrayList<>();
            runAs.runAs(() -> gr.read(() -> gr.get(Job.class, ids.get(1)).getObjects().forEach(jo -> replicas.add(jo.getTargetVid()))),
                BasicAccountInfo.createMasterSystem());
            String vids = "[[\"" + String.join("\",\"", replicas) + "\"]]";
            outcome.add(call(session, "JobManagement", "canDeleteReplicas", vids).contains("\"result\":false"));
            outcome.add(runReplication(ids.get(1), true));
            runAs.runAs(() -> jobService.remove(gr.get(Job.class, ids.remove(1)), true), BasicAccountInfo.createMasterSystem());
            outcome.add(call(session, "JobManagement", "canDeleteReplicas", vids).contains("\"result\":true"));
            String deleted = call(session, "JobManagement", "deleteReplicas", vids);
            assertTrue(!deleted.contains("\"type\":\"exception\""), deleted);
        } finally {
            runAs.runAs(() -> {
                if (ids.size() > 1) {
                    jobService.remove(gr.get(Job.class, ids.get(1)), false);
                }
                if (!ids.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(HypervDiscoveryItem.class, ids.get(0))));
                }
            }, BasicAccountInfo.createMasterSystem());
        }
        assertEquals(List.of(JobExecution.STATE.SUCCEEDED, true, JobExecution.STATE.STOPPED, true), outcome);
    }

    /**
     * Runs the job behind the licence check, stops the whole run once it runs where asked (the stop type of the job facade's request,
     * converted as the facade converts it), and answers the state of the run once it has ended.
     */
    private static JobExecution.STATE runReplication(Long jobId, boolean stop) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobExecutionService executions = context.getBean(JobExecutionService.class);
        List<JobExecution.STATE> states = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            Job job = gr.get(Job.class, jobId);
            context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {jobId}).setRunType(JobRunTask.RUN_TYPE.ALL));
            // A stop reaches a run once its execution runs.
            List<JobExecution> running = new ArrayList<>();
            for (int i = 0; i < 100 && stop && running.isEmpty(); i++) {
                Thread.sleep(100);
                gr.read(() -> running.addAll(gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, jobId),
                    "state", JobExecution.STATE.RUNNING)));
            }
            if (stop) {
                context.getBean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}).setReason(JobRunTask.STOP_REASON.MANUAL)
                    .setStopType(DtoHelperService.convertTo(JobRunTask.STOP_TYPE.class, StopRequestDto.STOP_TYPE.ALL)));
            }
            for (int i = 0; i < 120 && (i < 3 || executions.isRunningNow(job)); i++) {
                Thread.sleep(1000);
            }
            gr.read(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, jobId)).forEach(run -> states.add(run.getState())));
        }, BasicAccountInfo.createMasterSystem());
        return states.get(states.size() - 1);
    }
}
