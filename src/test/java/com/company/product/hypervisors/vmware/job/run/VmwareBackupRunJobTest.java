package com.company.product.hypervisors.vmware.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.snapshot.SnapshotService;
import com.google.gson.JsonParser;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * Jobs of the VMs of the emulated vCenters, begun behind the licence check (the facades that save and run a job are licensed): the
 * services below them save and run a backup job of the two VMs of one vCenter into a repository of the emulated transporter (each VM then
 * has a recovery point, which the job facade lists), a copy job of the backups into another repository (its run ends with its post-run
 * steps, the ICT among them), a recovery job of the first backup into the vCenter and one that names the backup job instead, replication
 * jobs of the backup job and of both VMs into the other vCenter and site recovery jobs that test the failover of the replicas of the
 * latter, which their action names, and fail one replica over. Removing the jobs removes their backups, recovered VMs and replicas again. A VM also takes a protective snapshot.
 */
class VmwareBackupRunJobTest {

    @Test
    void backsUpRecoversAndReplicatesVmsOfEmulatedVcenters() throws Exception {
        List<Long> diIds = EmulatedVcenter.discoveryItemIds();
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated vCenter", "/tmp/vmware-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<Long> jobIds = new ArrayList<>();
        List<String> copyRepoId = new ArrayList<>();
        try {
            List<JobObjectDto> objects = new ArrayList<>();
            List<VirtualMachine> vms = all(VirtualMachine.class, diIds.get(0));
            for (VirtualMachine vm : vms) {
                objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                    .setPosition(objects.size()));
            }
            assertEquals(2, objects.size());
            List<String> backups = run(jobIds, new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setName("VMware backup " + run)
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setObjects(objects.toArray(new JobObjectDto[0])));
            List<String> recoveryPoints = new ArrayList<>();
            for (String backup : backups) {
                String vid = backup.substring(backup.indexOf(' ') + 1);
                BackupObject bo = runAs(() -> InventoryUtils.get(gr, vid));
                recoveryPoints.add(backup.substring(0, backup.indexOf(' ')) + " " + bo.getBackupRepositoryId() + ":" + JsonParser.parseString(call(
                    session, "JobManagement", "getSavepoints", "[\"" + vid + "\",null]")).getAsJsonObject().getAsJsonArray("result").size());
            }
            assertEquals(List.of("SUCCEEDED " + repoId + ":1", "SUCCEEDED " + repoId + ":1"), recoveryPoints);

            String backupVid = backups.get(0).substring(backups.get(0).indexOf(' ') + 1);
            copyRepoId.add(RunningProduct.createLocalRepository(session, "Emulated vCenter copies", "/tmp/vmware-copy-" + run));
            jobIds.add(BackupJobRun.copy(ApiConstants.HvType.VMWARE, "VMware backup copy " + run, copyRepoId.get(0), jobIds.get(0)));
            String copied = copyRepoId.get(0) + ":1";
            assertEquals(List.of(List.of("SUCCEEDED", "SUCCEEDED", copied, copied), List.of("SUCCEEDED")),
                List.of(BackupJobRun.outcome(jobIds.getLast()), BackupJobRun.postRuns(jobIds.getLast())));
            List<String> recovered = run(jobIds, new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_VMS).setName("VMware recovery " + run)
                .setObjects(new JobObjectDto[] {target(new JobObjectDto().setSourceVid(backupVid).setTargetName("recovered " + run), diIds.get(0),
                    runAs(() -> List.copyOf(((BackupObject) InventoryUtils.get(gr, backupVid)).getSavepoints().get(0).getVirtualDisks())))}));
            assertTrue(recovered.size() == 1 && recovered.get(0).startsWith("SUCCEEDED VM-"), recovered.toString());
            // a recovery job that names the backup job instead of listing its items gets both backups from the ICT that its save queues
            String backupJobVid = runAs(() -> InventoryTypeService.toVid(gr.get(Job.class, jobIds.get(0))));
            recovered = run(jobIds, new JobDto().setType(ApiConstants.JOB_TYPE.RECOVERY_VMS).setName("VMware recovery of the job " + run)
                .setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {container(backupJobVid, diIds.get(0))}));
            assertTrue(recovered.size() == 2 && recovered.stream().allMatch(end -> end.startsWith("SUCCEEDED VM-")), recovered.toString());
            // each recovered VM has each disk of its backup, the second VM's two
            List<String> recoveredVids = recovered.stream().map(end -> end.substring(end.indexOf(' ') + 1)).toList();
            assertEquals(List.of(1, 2), runAs(() -> recoveredVids.stream().map(vid -> ((VirtualMachine) InventoryUtils.get(gr, vid)).getVirtualDisks().size())
                .sorted().toList()));
            // a replication from backups that names the backup job gets its backups from the ICT after a backup run, and replicates them
            List<String> replicatedBackups = run(jobIds, new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION).setName("VMware replication of the job "
                + run).setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {container(backupJobVid, diIds.get(1))}));
            assertTrue(replicatedBackups.size() == 2 && replicatedBackups.stream().allMatch(end -> end.startsWith("SUCCEEDED VM-")),
                replicatedBackups.toString());

            List<JobObjectDto> replicas = new ArrayList<>();
            for (VirtualMachine source : vms) {
                replicas.add(target(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(source)).setTargetName("replica " + source.getName()
                    + " " + run), diIds.get(1), runAs(() -> List.copyOf(gr.reattach(source).getVirtualDisks()))).setPosition(replicas.size()));
            }
            List<String> replicated = run(jobIds, new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION).setName("VMware replication " + run)
                .setObjects(replicas.toArray(new JobObjectDto[0])));
            assertTrue(replicated.size() == 2 && replicated.stream().allMatch(end -> end.startsWith("SUCCEEDED VM-")), replicated.toString());
            List<Object> replica = runAs(() -> {
                VirtualMachine vm = InventoryUtils.get(gr, replicated.get(0).substring(replicated.get(0).indexOf(' ') + 1));
                return List.of(vm.getDiscoveryItem().getId(), vm.getSavepoints().size());
            });
            assertEquals(List.of(diIds.get(1), 1), replica);
            // its run reports name the datastore that it replicated to
            String datastore = all(Datastore.class, diIds.get(1)).get(0).getName();
            for (ReportingConstants.OUTPUT_TYPE type : List.of(ReportingConstants.OUTPUT_TYPE.CSV, ReportingConstants.OUTPUT_TYPE.PDF)) {
                String report = JobRunReport.text(jobIds.getLast(), type);
                assertTrue(report.contains(datastore) && report.contains("Datastore name"), report);
            }

            String replicaVid = replicated.get(0).substring(replicated.get(0).indexOf(' ') + 1);
            List<String> replicaVids = replicated.stream().map(end -> end.substring(end.indexOf(' ') + 1)).sorted().toList();
            // a test failover action that names the replication job gets both replicas from the ICT that its save queues, and leaves the
            // replica as it was
            REPLICATION_STATE replicaState = runAs(() -> ((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getReplicationState());
            assertEquals(List.of(replicaVids, JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, replicaState),
                failOver(jobIds, replicaVid, runAs(() -> InventoryTypeService.toVid(gr.get(Job.class, jobIds.getLast()))), "VMware site test " + run,
                    JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST));
            // and removes the protective snapshot that it took of it: the replica's snapshots on vSphere are its recovery points
            List<List<String>> snapshots = runAs(() -> {
                VirtualMachine vm = InventoryUtils.get(gr, replicaVid);
                try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
                    return List.of(vm.getSavepoints().stream().map(Savepoint::getUuid).sorted().toList(), Stream.of(VmwareUtils.createVm(vm.getMorId(), si)
                        .getSnapshot().getRootSnapshotList()).map(VirtualMachineSnapshotTree::getName).sorted().toList());
                }
            });
            assertEquals(snapshots.get(0), snapshots.get(1));
            assertEquals(List.of(List.of(replicaVid), JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                REPLICATION_STATE.FAILOVER), failOver(jobIds, replicaVid, null, "VMware site " + run, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN));
            // removing the backup and copy jobs with their targets removes their backups, before the repositories go
            List<String> backupVids = runAs(() -> Stream.of(jobIds.get(0), jobIds.get(1)).flatMap(id -> gr.get(Job.class, id).getObjects().stream())
                .map(JobObject::getTargetVid).toList());
            while (!jobIds.isEmpty()) {
                BackupJobRun.remove(jobIds.removeLast());
            }
            assertEquals(List.of(), runAs(() -> backupVids.stream().filter(vid -> InventoryUtils.get(gr, vid) != null).toList()));
        } finally {
            // the site recovery job goes first, as it holds the replica of the replication job; each job's queued removal of its backups
            // ends before their repository goes
            for (Long id : jobIds.reversed()) {
                BackupJobRun.remove(id);
            }
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            for (String id : copyRepoId) {
                call(session, "BackupManagement", "remove", "[" + id + ",true]");
            }
        }
    }

    /**
     * The protective snapshot that a recovery into a VM or a malware scan takes before it installs its agent: taken on the emulated vSphere
     * and removed again.
     */
    @Test
    void takesAProtectiveSnapshotOfAVmOfAnEmulatedVcenter() throws Exception {
        VirtualMachine vm = all(VirtualMachine.class, EmulatedVcenter.discoveryItemIds().get(1)).get(0);
        SnapshotService snapshots = RunningProduct.context().getBean(SnapshotService.class);
        List<Boolean> failed = new ArrayList<>();
        RunningProduct.context().getBean(RunAsService.class).runAs(() -> {
            DoVmSnapshotActionResponse taken = snapshots.createSnapshot(vm);
            failed.add(taken.isFailed() || taken.getSnapshotId() == null);
            failed.add(snapshots.destroySnapshot(vm, taken.getSnapshotId()).isFailed());
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(false, false), failed);
    }

    /**
     * A replication job that names a host gets its VMs from the ICT that its save queues, each disk mapped to the datastore of the targets.
     */
    @Test
    void mapsTheDisksOfVmsThatTheIctAddsToAReplicationToTheTargetDatastore() throws Exception {
        List<Long> diIds = EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        Long id = runAs(() -> RunningProduct.context().getBean(JobService.class).saveJob(new SaveJobRequest().setDto(new JobDto()
            .setType(ApiConstants.JOB_TYPE.REPLICATION).setHvType(ApiConstants.HvType.VMWARE).setName("VMware host replication " + System.currentTimeMillis())
            .setSchedules(new ScheduleDto[0]).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setObjects(new JobObjectDto[0])
            .setContainers(new JobContainerDto[] {container(InventoryTypeService.toVid(all(EsxHost.class, diIds.get(0)).get(0)), diIds.get(1))})))
            .getJobId());
        try {
            awaitIct(true);
            assertEquals(List.of(InventoryTypeService.toVid(all(Datastore.class, diIds.get(1)).get(0))), runAs(() -> gr.get(Job.class, id).getObjects()
                .stream().flatMap(object -> object.getComponentMappings().stream()).map(mapping -> mapping.getTargetVid()).distinct().toList()));
        } finally {
            BackupJobRun.remove(id);
        }
    }

    /**
     * No data copy of VMware boots a backup, fails a replica over or fails it back, and no run strategy replicates in real time: such a
     * job is refused on save, even with no item (a failover job that names a replication job has none of its own).
     */
    @Test
    void refusesToSaveVmwareFlashBootAndFailbackJobs() throws Exception {
        for (ApiConstants.JOB_TYPE type : List.of(ApiConstants.JOB_TYPE.FLASH_BOOT, ApiConstants.JOB_TYPE.REPLICA_FAILOVER, ApiConstants.JOB_TYPE.REPLICA_FAILBACK,
            ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION)) {
            Exception refused = assertThrows(Exception.class, () -> runAs(() -> RunningProduct.context().getBean(JobService.class).saveJob(new SaveJobRequest()
                .setDto(new JobDto().setType(type).setHvType(ApiConstants.HvType.VMWARE).setName("VMware " + type + " " + System.currentTimeMillis())
                    .setSchedules(new ScheduleDto[0]).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setObjects(new JobObjectDto[0])))), type.name());
            assertTrue(ExceptionUtils.getStackTrace(refused).contains("VMware vSphere does not support this job type"), ExceptionUtils.getStackTrace(refused));
        }
    }

    /**
     * The object with the first host and datastore of the vCenter as its targets, each of the disks mapped to that datastore.
     */
    private static JobObjectDto target(JobObjectDto object, Long diId, List<? extends Identifiable> disks) throws Exception {
        object.setPosition(0).setTargetLuVid(InventoryTypeService.toVid(all(EsxHost.class, diId).get(0)))
            .setTargetStorageVid(InventoryTypeService.toVid(all(Datastore.class, diId).get(0)));
        return object.setMappings(disks.stream().map(disk -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(disk))
            .setTargetVid(object.getTargetStorageVid()).setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new));
    }

    /**
     * The container of the item, with the first host, datastore and network of the vCenter as its targets, and no VM folder (the emulated
     * vCenters list none).
     */
    private static JobContainerDto container(String vid, Long diId) throws Exception {
        return new JobContainerDto().setSourceVid(vid).setPosition(0).setTargetVid(new String[] {InventoryTypeService.toVid(all(EsxHost.class, diId)
            .get(0)), InventoryTypeService.toVid(all(Datastore.class, diId).get(0)), InventoryTypeService.toVid(all(Network.class, diId).get(0)), ""});
    }

    /**
     * Saves the VMware job through the job service, runs it until it ends and answers, per object, the state of its step and its target.
     */
    private static List<String> run(List<Long> jobIds, JobDto dto) throws Exception {
        ApplicationContext context = RunningProduct.context();
        JobService jobService = context.getBean(JobService.class);
        GenericResolver gr = context.getBean(GenericResolver.class);
        Job job = runAs(() -> {
            Long id = jobService.saveJob(new SaveJobRequest().setDto(dto.setHvType(ApiConstants.HvType.VMWARE).setSchedules(new ScheduleDto[0])
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerVmsOn(false).setGenerateMac(false)
                    .setRecoveryType(ApiConstants.RECOVERY_TYPE.PRODUCTION)))).getJobId();
            jobIds.add(id);
            return gr.get(Job.class, id);
        });
        awaitIct(dto.getContainers() != null);
        // the run is queued outside the reading transaction, whose end the run's thread would otherwise race
        context.getBean(RunAsService.class).runAs(() -> jobService.run(new RunJobRequest().setJobIds(new Long[] {job.getId()})
            .setRunType(JobRunTask.RUN_TYPE.ALL)), BasicAccountInfo.createMasterSystem());
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
            Thread.sleep(1000);
        }
        return runAs(() -> {
            List<String> ends = new ArrayList<>();
            for (JobObject object : gr.get(Job.class, job.getId()).getObjects()) {
                for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                    if (job.getId().equals(step.getJob().getId()) && object.getSourceVid().equals(step.getSourceVid())) {
                        ends.add(step.getState() + " " + object.getTargetVid());
                    }
                }
            }
            return ends;
        });
    }

    /**
     * Saves a site recovery job of one failover action of the replica (or, where a container is given, of the replicas of that replication
     * job), runs it until it ends and answers the replicas of the action, the state of the run, of the action and the replication state of
     * the replica.
     */
    private static List<Object> failOver(List<Long> jobIds, String replicaVid, String containerVid, String name,
            JobRunTask.SITE_RECOVERY_RUN_TYPE runType) throws Exception {
        ApplicationContext context = RunningProduct.context();
        JobService jobService = context.getBean(JobService.class);
        GenericResolver gr = context.getBean(GenericResolver.class);
        Job job = runAs(() -> {
            SiteRecoveryActionDto failover = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.VMWARE_FAILOVER).setPosition(0)
                .setUuid(UUID.randomUUID().toString()).setEnabled(true).setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT)
                .setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP).setActionMode(SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL)
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerSourceVmsOff(false))
                .setObjects(containerVid != null ? new JobObjectDto[0] : new JobObjectDto[] {new JobObjectDto().setSourceVid(replicaVid).setPosition(0)
                    .setSavepointVid(InventoryTypeService.toVid(((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getSavepoints().get(0)))})
                .setContainers(containerVid == null ? null : new JobContainerDto[] {new JobContainerDto().setSourceVid(containerVid).setPosition(0)});
            Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY)
                .setHvType(ApiConstants.HvType.VMWARE).setName(name).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(new SiteRecoveryActionDto[] {failover}))).getJobId();
            jobIds.add(id);
            return gr.get(Job.class, id);
        });
        awaitIct(containerVid != null);
        context.getBean(RunAsService.class).runAs(() -> {
            jobService.run(new RunJobRequest().setJobIds(new Long[] {job.getId()}).setRunType(JobRunTask.RUN_TYPE.ALL)
                .setSiteRecoveryRunType(runType));
        }, BasicAccountInfo.createMasterSystem());
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
            Thread.sleep(1000);
        }
        return runAs(() -> {
            List<Object> outcome = new ArrayList<>();
            outcome.add(gr.get(Job.class, job.getId()).getActions().get(0).getObjects().stream().map(JobObject::getSourceVid).sorted().toList());
            for (JobExecution execution : gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, job.getId()))) {
                outcome.add(execution.getState());
                context.getBean(SiteRecoveryActionExecutionService.class).getByJobExecution(execution).forEach(action -> outcome.add(action.getState()));
            }
            outcome.add(((VirtualMachine) InventoryUtils.get(gr, replicaVid)).getReplicationState());
            return outcome;
        });
    }

    /**
     * Where the job names containers, runs the ICT that its save queued once more, when no other ICT runs (the save's own may have run
     * before the test's transaction that saved the job ended, and not seen the job), and the one that a backup run queues, which a
     * replication from backups follows.
     */
    private static void awaitIct(boolean containers) throws Exception {
        IctService ictService = RunningProduct.context().getBean(IctService.class);
        RunningProduct.context().getBean(RunAsService.class).runAs(() -> {
            for (IctService.REASON reason : containers ? List.of(IctService.REASON.AFTER_JOB_GROUP_CHANGE, IctService.REASON.AFTER_BACKUP_JOB_RUN)
                    : List.<IctService.REASON>of()) {
                while (ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE)).isConcurrentIctSkip()) {
                    Thread.sleep(500);
                }
            }
        }, BasicAccountInfo.createMasterSystem());
    }

    /**
     * The items of the type that the discovery item holds, by name.
     */
    private static <T extends DiscoveryItemAware<?> & Identifiable> List<T> all(Class<T> type, Long diId) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        return runAs(() -> gr.getAll(type).stream().filter(item -> diId.equals(item.getDiscoveryItem().getId()))
            .sorted((a, b) -> a.getName().compareTo(b.getName())).toList());
    }

    private interface Read<T> {
        T read() throws Exception;
    }

    /**
     * Reads in a transaction of the master system.
     */
    private static <T> T runAs(Read<T> read) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<T> result = new ArrayList<>();
        RunningProduct.context().getBean(RunAsService.class).runAs(() -> result.add(gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <R> R execute() throws Exception {
                return (R) read.read();
            }
        })), BasicAccountInfo.createMasterSystem());
        return result.get(0);
    }
}
