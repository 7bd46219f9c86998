package com.company.product.hypervisors.hyperv.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

/**
 * Job runs, begun behind the licence check (the facades that add a Hyper-V host, save and run a job are licensed): the services below
 * them add a Hyper-V host that the emulated discovery fills with two VMs, save a job of the two VMs and run it on the emulated plugin,
 * then the jobs of what it made (flash boot of a backup, failover and failback of the replicas). The host is refreshed and removed
 * through the hypervisor discovery service, which reaches the Hyper-V integration.
 */
class HypervRunJobTest {

    /**
     * A backup of the host into a repository of the emulated transporter, saved with one of its VMs: the changes tracked after the
     * save add the other, and each VM then has a recovery point, which the job facade lists. A recovery job then recovers both backups
     * on a path of the host (the recovered VMs are their objects' targets; its run reports name the folder), and a flash boot job boots
     * the first backup there in a network isolated on the host: the booted VM is its object's target; the next run of the job discards it.
     */
    @Test
    void backsUpTwoVmsOfAnEmulatedHypervHostIntoARepository() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated Hyper-V", "/tmp/hyperv-backup-" + System.currentTimeMillis());
        try {
            String repoVid = "BACKUP_REPOSITORY-" + repoId;
            run(vms -> new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setContainers(new JobContainerDto[] {new JobContainerDto()
                    .setSourceVid(InventoryTypeService.toVid(vms.get(0).getHost())).setTargetVid(new String[] {repoVid}).setPosition(0)})
                .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vms.get(0))).setTargetStorageVid(repoVid)
                    .setParentContainerSourceVid(InventoryTypeService.toVid(vms.get(0).getHost())).setPosition(1)}),
                (hostVid, backupObjects, jobIds) -> {
                    for (String vid : backupObjects) {
                        String savepoints = call(session, "JobManagement", "getSavepoints", "[\"" + vid + "\",null]");
                        assertEquals(1, savepoints.split("\"lastUncorruptedRemaining\"").length - 1, savepoints);
                    }
                    GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
                    // the recovery points have no metadata of their own: the answer lists none
                    List<String> savepointVids = new ArrayList<>();
                    gr.read(() -> backupObjects.forEach(vid -> savepointVids.add(InventoryTypeService.toVid(
                        ((BackupObject) InventoryUtils.get(gr, vid)).getSavepoints().get(0)))));
                    String metadata = call(session, "JobManagement", "getSavepointMetadata", "[[\"" + String.join("\",\"", savepointVids) + "\"]]");
                    assertTrue(metadata.contains("\"result\":{}"), metadata);
                    // the inventory lists the disks (the second VM has two) and network adapter of each recovery point by their identifiers
                    String nodes = call(session, "InventoryManagement", "getNodes", "[true,[\"" + String.join("\",\"", backupObjects) + "\"]]");
                    List<String> identifiers = new ArrayList<>();
                    gr.read(() -> backupObjects.forEach(vid -> ((BackupObject) InventoryUtils.get(gr, vid)).getSavepoints().get(0).getVirtualDisks()
                        .forEach(disk -> identifiers.add("\"diskIdentifier\":\"" + disk.getIdentifier() + "\""))));
                    assertTrue(Set.copyOf(identifiers).size() == 3 && identifiers.stream().allMatch(nodes::contains)
                        && nodes.contains("\"nicIdentifier\":\"00:15:5D:00:00:01\""), nodes);
                    JobObjectDto booted = new JobObjectDto().setSourceVid(backupObjects.get(0)).setTargetLuVid(hostVid).setTargetName("booted").setPosition(0);
                    gr.read(() -> booted.setTargetStorageVid(InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host",
                        InventoryUtils.get(gr, hostVid)))));
                    // a recovery job maps the disks of the last recovery point of each backup to a folder of the path, which it creates
                    List<JobObjectDto> recoveredObjects = new ArrayList<>();
                    gr.read(() -> backupObjects.forEach(vid -> recoveredObjects.add(new JobObjectDto().setSourceVid(vid).setTargetLuVid(hostVid)
                        .setTargetStorageVid(booted.getTargetStorageVid()).setTargetName("recovered").setPosition(backupObjects.indexOf(vid))
                        .setMappings(((BackupObject) InventoryUtils.get(gr, vid)).getSavepoints().get(0).getVirtualDisks().stream()
                            .map(disk -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(disk)).setTargetVid(booted.getTargetStorageVid())
                                .setTarget(((Path) InventoryUtils.get(gr, booted.getTargetStorageVid())).getName() + "\\recovered")
                                .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new)))));
                    List<String> recovered = new ArrayList<>();
                    assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto()
                        .setType(ApiConstants.JOB_TYPE.RECOVERY_VMS).setOptions(new JobOptionsDto().setPowerVmsOn(false).setGenerateMac(false))
                        .setObjects(recoveredObjects.toArray(JobObjectDto[]::new)), jobIds, recovered));
                    gr.read(() -> recovered.forEach(vid -> assertTrue(InventoryUtils.get(gr, vid) instanceof VirtualMachine vm
                        && hostVid.equals(InventoryTypeService.toVid(vm.getHost())), recovered.toString())));
                    // each recovered VM has each disk of its recovery point (the second VM has two)
                    List<List<String>> disks = new ArrayList<>();
                    gr.read(() -> gr.get(Job.class, jobIds.get(jobIds.size() - 1)).getObjects().forEach(jo -> {
                        disks.add(((BackupObject) InventoryUtils.get(gr, jo.getSourceVid())).getSavepoints().get(0).getVirtualDisks().stream()
                            .map(disk -> disk.getName()).sorted().toList());
                        disks.add(((VirtualMachine) InventoryUtils.get(gr, jo.getTargetVid())).getVirtualDisks().stream().map(disk -> disk.getName()).sorted().toList());
                    }));
                    assertEquals(List.of(disks.get(0), disks.get(0), disks.get(2), disks.get(2)), disks);
                    assertEquals(List.of(1, 2), List.of(disks.get(1).size(), disks.get(3).size()).stream().sorted().toList());
                    // its run reports name the folder that it recovered to once (both VMs went there), with the size of its volume, and the
                    // volume only in the folder's name (it holds no disk)
                    List<String> path = new ArrayList<>();
                    gr.read(() -> {
                        Path volume = (Path) InventoryUtils.get(gr, booted.getTargetStorageVid());
                        path.add(volume.getName() + "\\recovered");
                        path.add(" of " + RenderingUtils.prettyBytes(volume.getCapacity()) + ")");
                        path.add(volume.getName());
                    });
                    for (ReportingConstants.OUTPUT_TYPE type : List.of(ReportingConstants.OUTPUT_TYPE.CSV, ReportingConstants.OUTPUT_TYPE.PDF)) {
                        String report = JobRunReport.text(jobIds.get(jobIds.size() - 1), type);
                        assertTrue(report.split(Pattern.quote(path.get(0))).length == 2 && report.split(Pattern.quote(path.get(2))).length == 2
                            && report.contains(path.get(1))
                            && report.contains("Storage name"), report);
                    }
                    // the infrastructure check of a recovery checks the backup it recovers
                    gr.read(() -> {
                        for (JobObject jo : gr.get(Job.class, jobIds.get(jobIds.size() - 1)).getObjects()) {
                            assertNotEquals(RunIctOnSourceObjectResponse.RUN.FAIL, RunningProduct.context().getBean(IctService.class).runIctOnSourceObject(
                                new RunIctOnSourceObjectRequest().setReason(IctService.REASON.JOB_RUN).setSourceObject(jo).setSourceObjectParent(jo.getJob())
                                    .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP)).getRun());
                        }
                    });
                    List<Integer> networks = new ArrayList<>();
                    gr.read(() -> {
                        // its network adapter goes to a network isolated on the host, which the run creates
                        booted.setMappings(((BackupObject) InventoryUtils.get(gr, backupObjects.get(0))).getSavepoints().get(0).getVirtualNics().stream()
                            .map(nic -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(nic)).setTargetVid("ISOLATED_NETWORK")
                            .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new));
                        networks.add(gr.getMultipleByAttribute(Network.class, null, "host", InventoryUtils.get(gr, hostVid)).size());
                    });
                    List<String> targetVids = new ArrayList<>();
                    assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto().setType(ApiConstants.JOB_TYPE.FLASH_BOOT)
                        .setOptions(new JobOptionsDto().setPowerVmsOn(true).setGenerateMac(false)).setObjects(new JobObjectDto[] {booted}), jobIds,
                        targetVids));
                    List<Object> bootedVms = new ArrayList<>();
                    gr.read(() -> {
                        bootedVms.add(InventoryUtils.get(gr, targetVids.get(0)));
                        networks.add(gr.getMultipleByAttribute(Network.class, null, "host", InventoryUtils.get(gr, hostVid)).size());
                    });
                    assertTrue(bootedVms.get(0) instanceof VirtualMachine, targetVids.toString());
                    // its run report names the volume that it boots on (no disk of it is mapped to one)
                    String bootReport = JobRunReport.text(jobIds.get(jobIds.size() - 1), ReportingConstants.OUTPUT_TYPE.CSV);
                    assertTrue(bootReport.contains(path.get(2)) && bootReport.contains("Storage name"), bootReport);
                    assertEquals(networks.get(0) + 1, networks.get(1));
                    List<String> discarded = new ArrayList<>();
                    assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), runJob(jobIds.get(jobIds.size() - 1), discarded));
                    gr.read(() -> bootedVms.add(InventoryUtils.get(gr, targetVids.get(0))));
                    assertEquals(Arrays.asList(null, null), Arrays.asList(discarded.get(0), bootedVms.get(1)));
                });
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * A replication to a path of the same host, saved without disk mappings: the changes tracked after the save map the disks of the
     * VMs, and each VM then has a replica with a recovery point. Failover actions of site recovery jobs then fail both replicas over
     * to their recovery points; a failback job replicates the first back to the host, a failback action of a site recovery job the
     * second, and a test failover of the second replicates its last changes into it; a planned failover of the first then powers its
     * source VM off and fails it over again.
     */
    @Test
    void replicatesTwoVmsOfAnEmulatedHypervHost() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        run(vms -> replicationOf(vms, gr), (hostVid, replicas, jobIds) -> {
            List<Integer> recoveryPoints = new ArrayList<>();
            List<String> pathVid = new ArrayList<>();
            gr.read(() -> {
                replicas.forEach(vid -> recoveryPoints.add(vid == null ? null : ((VirtualMachine) InventoryUtils.get(gr, vid)).getSavepoints().size()));
                pathVid.add(InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host", InventoryUtils.get(gr, hostVid))));
            });
            assertEquals(List.of(1, 1), recoveryPoints);
            for (String replicaVid : replicas) {
                assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                    REPLICATION_STATE.FAILOVER),
                    siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.HYPERV_FAILOVER, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN, null, replicaVid,
                        (item, replica) -> item.setSavepointVid(InventoryTypeService.toVid(replica.getSavepoints().get(0)))));
            }
            JobObjectDto failedOver = new JobObjectDto().setSourceVid(replicas.get(0)).setTargetLuVid(hostVid).setTargetStorageVid(pathVid.get(0))
                .setPosition(0);
            gr.read(() -> failedOver.setMappings(((VirtualMachine) InventoryUtils.get(gr, replicas.get(0))).getVirtualDisks().stream()
                .map(disk -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(disk)).setTargetVid(pathVid.get(0))
                    .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new)));
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto().setType(ApiConstants.JOB_TYPE.REPLICA_FAILBACK)
                .setOptions(new JobOptionsDto().setPowerSourceVmsOff(false).setPowerVmsOn(false)).setObjects(new JobObjectDto[] {failedOver}), jobIds,
                new ArrayList<>()));
            List<Object> replicationStates = new ArrayList<>();
            gr.read(() -> replicationStates.add(((VirtualMachine) InventoryUtils.get(gr, replicas.get(0))).getReplicationState()));
            assertEquals(List.of(REPLICATION_STATE.NORMAL), replicationStates);
            assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                REPLICATION_STATE.NORMAL),
                siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.HYPERV_FAILBACK, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN, null, replicas.get(1),
                    (item, replica) -> item.setTargetLuVid(hostVid).setTargetStorageVid(pathVid.get(0)).setMappings(replica.getVirtualDisks().stream()
                        .map(disk -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(disk)).setTargetVid(pathVid.get(0))
                            .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new))));
            assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                REPLICATION_STATE.NORMAL),
                siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.HYPERV_FAILOVER, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST, null, replicas.get(1),
                    (item, replica) -> item.setSavepointVid(InventoryTypeService.toVid(replica.getSavepoints().get(0)))));
            // the planned failover type of the run request, converted as the job facade converts it
            assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                REPLICATION_STATE.FAILOVER),
                siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.HYPERV_FAILOVER, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN,
                    com.company.product.services.core.facade.DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, ApiConstants.FAILOVER_TYPE.PLANNED),
                    replicas.get(0), (item, replica) -> { }));
            List<Boolean> sourcePoweredOn = new ArrayList<>();
            gr.read(() -> sourcePoweredOn.add(((VirtualMachine) InventoryUtils.get(gr,
                context.getBean(JobService.class).getReplicationSourceVidFromTargetVid(replicas.get(0)))).isPoweredOn()));
            assertEquals(List.of(false), sourcePoweredOn);
        });
    }

    /**
     * A failover job of the two replicas of a replication fails both over to their recovery points.
     */
    @Test
    void failsTwoReplicasOfAnEmulatedHypervHostOverThroughAJob() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        run(vms -> replicationOf(vms, gr), (hostVid, replicas, jobIds) -> {
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto()
                .setType(ApiConstants.JOB_TYPE.REPLICA_FAILOVER).setOptions(new JobOptionsDto().setPowerSourceVmsOff(true).setPowerVmsOn(false))
                .setObjects(replicas.stream().map(vid -> new JobObjectDto().setSourceVid(vid).setPosition(replicas.indexOf(vid)))
                .toArray(JobObjectDto[]::new)), jobIds, new ArrayList<>()));
            List<Object> replicationStates = new ArrayList<>();
            gr.read(() -> replicas.forEach(vid -> replicationStates.add(((VirtualMachine) InventoryUtils.get(gr, vid)).getReplicationState())));
            assertEquals(List.of(REPLICATION_STATE.FAILOVER, REPLICATION_STATE.FAILOVER), replicationStates);
        });
    }

    /**
     * A recovery job and a flash boot job that name the backup job instead of listing its backups get both from the changes tracked
     * after their save, with the host, path and network of their targets, and recover and boot both on the host; once the backup job
     * leaves the second VM out, its backup leaves the recovery job at the next tracking of changes; removed with its targets, the
     * recovery job removes the VM that it recovered powered off.
     */
    @Test
    void recoversTheBackupsOfTheBackupJobItNames() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated Hyper-V", "/tmp/hyperv-backup-" + System.currentTimeMillis());
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        try {
            run(vms -> backupOf(vms, repoId), (hostVid, backupObjects, jobIds) -> {
                    List<String> pathVid = new ArrayList<>();
                    gr.read(() -> pathVid.add(InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host", InventoryUtils.get(gr, hostVid)))));
                    Function<String, JobContainerDto> backupJob = network -> new JobContainerDto().setPosition(0)
                        .setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, jobIds.get(0)))).setTargetVid(new String[] {hostVid, pathVid.get(0), network});
                    List<String> targetVids = new ArrayList<>();
                    assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto()
                        .setType(ApiConstants.JOB_TYPE.RECOVERY_VMS).setOptions(new JobOptionsDto().setPowerVmsOn(false).setGenerateMac(false))
                        .setContainers(new JobContainerDto[] {backupJob.apply(null)}).setObjects(new JobObjectDto[0]), jobIds, targetVids));
                    assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto()
                        .setType(ApiConstants.JOB_TYPE.FLASH_BOOT).setOptions(new JobOptionsDto().setPowerVmsOn(true).setGenerateMac(false))
                        .setContainers(new JobContainerDto[] {backupJob.apply("ISOLATED_NETWORK")}).setObjects(new JobObjectDto[0]), jobIds, targetVids));
                    gr.read(() -> targetVids.forEach(vid -> assertTrue(InventoryUtils.get(gr, vid) instanceof VirtualMachine vm
                        && hostVid.equals(InventoryTypeService.toVid(vm.getHost())), targetVids.toString())));
                    JobDto edited = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, jobIds.get(0)));
                    edited.getObjects()[1].setNextRunAction(SourceObjectDto.NEXT_RUN_ACTION.DELETE_KEEP_TARGET);
                    context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(edited));
                    awaitIct();
                    List<String> left = new ArrayList<>(), kept = new ArrayList<>();
                    gr.read(() -> gr.get(Job.class, jobIds.get(1)).getObjects().forEach(jo -> { left.add(jo.getSourceVid()); kept.add(jo.getTargetVid()); }));
                    assertEquals(List.of(edited.getObjects()[0].getTargetVid()), left);
                    removeWithTargets(jobIds.subList(1, 2), kept);
                });
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * A replication that names the backup job instead of listing its backups gets both from the changes tracked after the next run of
     * the backup job (not from those tracked after its own save), and replicates both to the host and path of its targets; removed with
     * its targets, it removes both replicas.
     */
    @Test
    void replicatesTheBackupsOfTheBackupJobItNames() throws Exception {
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated Hyper-V", "/tmp/hyperv-backup-" + System.currentTimeMillis());
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        try {
            run(vms -> backupOf(vms, repoId), (hostVid, backupObjects, jobIds) -> {
                JobContainerDto backupJob = new JobContainerDto().setPosition(0).setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, jobIds.get(0))));
                gr.read(() -> backupJob.setTargetVid(new String[] {hostVid, InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host",
                    InventoryUtils.get(gr, hostVid))), null}));
                jobIds.add(context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION)
                    .setHvType(ApiConstants.HvType.HYPERV).setName("Hyper-V replication of the job " + System.currentTimeMillis())
                    .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setContainers(new JobContainerDto[] {backupJob}))).getJobId());
                awaitIct();
                runJob(jobIds.get(0), new ArrayList<>());
                List<String> replicas = new ArrayList<>();
                assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), runJob(jobIds.get(1), replicas));
                gr.read(() -> replicas.forEach(vid -> assertTrue(InventoryUtils.get(gr, vid) instanceof VirtualMachine vm
                    && hostVid.equals(InventoryTypeService.toVid(vm.getHost())), replicas.toString())));
                // each replica has each disk of its backup (the second VM has two)
                List<Integer> disks = new ArrayList<>();
                gr.read(() -> replicas.forEach(vid -> disks.add(((VirtualMachine) InventoryUtils.get(gr, vid)).getVirtualDisks().size())));
                assertEquals(List.of(1, 2), disks.stream().sorted().toList());
                removeWithTargets(jobIds.subList(1, 2), replicas);
            });
        } finally {
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * A failover action of a site recovery job and a failover job that name the replication job instead of listing its replicas get
     * both from the changes tracked after their save: a test failover of the action runs both, and the job fails both over.
     */
    @Test
    void failsTheReplicasOfTheReplicationJobTheyNameOver() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        run(vms -> replicationOf(vms, gr), (hostVid, replicas, jobIds) -> {
            JobContainerDto replication = new JobContainerDto().setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, jobIds.get(0)))).setPosition(0);
            // a test failover leaves the replicas as they are
            assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                SiteRecoveryActionExecution.STATE.SUCCEEDED),
                siteRecovery(jobIds, SiteRecoveryActionDto.TYPE.HYPERV_FAILOVER, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST, null, List.of(),
                    action -> action.setContainers(new JobContainerDto[] {replication})));
            List<String> items = new ArrayList<>();
            gr.read(() -> gr.get(Job.class, jobIds.get(1)).getActions().get(0).getObjects().forEach(item -> items.add(item.getSourceVid())));
            assertEquals(Set.copyOf(replicas), Set.copyOf(items));
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(new JobDto()
                .setType(ApiConstants.JOB_TYPE.REPLICA_FAILOVER).setOptions(new JobOptionsDto().setPowerSourceVmsOff(false).setPowerVmsOn(false))
                .setContainers(new JobContainerDto[] {replication}).setObjects(new JobObjectDto[0]), jobIds, new ArrayList<>()));
            List<Object> replicationStates = new ArrayList<>();
            gr.read(() -> replicas.forEach(vid -> replicationStates.add(((VirtualMachine) InventoryUtils.get(gr, vid)).getReplicationState())));
            assertEquals(List.of(REPLICATION_STATE.FAILOVER, REPLICATION_STATE.FAILOVER), replicationStates);
        });
    }

    /**
     * A backup of the VMs into the repository.
     */
    private static JobDto backupOf(List<VirtualMachine> vms, String repoId) {
        return new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP).setObjects(vms.stream().map(vm -> new JobObjectDto()
            .setSourceVid(InventoryTypeService.toVid(vm)).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId).setPosition(vms.indexOf(vm)))
            .toArray(JobObjectDto[]::new));
    }

    /**
     * A replication of the VMs to a path of their host.
     */
    private static JobDto replicationOf(List<VirtualMachine> vms, GenericResolver gr) {
        return new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION).setObjects(vms.stream().map(vm -> new JobObjectDto()
            .setSourceVid(InventoryTypeService.toVid(vm)).setTargetLuVid(InventoryTypeService.toVid(vm.getHost())).setPosition(vms.indexOf(vm))
            .setTargetStorageVid(InventoryTypeService.toVid(gr.getSingleByAttribute(Path.class, null, "host", vm.getHost()))))
            .toArray(JobObjectDto[]::new));
    }

    /**
     * Saves a site recovery job of one Hyper-V action of the given type on the replica, whose item the given function completes, runs
     * it until it ends and answers the state of the run, of the action, of its item and the replication state of the replica.
     */
    private static List<Object> siteRecovery(List<Long> jobIds, SiteRecoveryActionDto.TYPE type, JobRunTask.SITE_RECOVERY_RUN_TYPE runType,
            JobRunTask.FAILOVER_TYPE failoverType, String replicaVid, BiConsumer<JobObjectDto, VirtualMachine> itemOfReplica) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        JobObjectDto item = new JobObjectDto().setSourceVid(replicaVid).setPosition(0);
        gr.read(() -> itemOfReplica.accept(item, InventoryUtils.get(gr, replicaVid)));
        return siteRecovery(jobIds, type, runType, failoverType, List.of(replicaVid), action -> action.setObjects(new JobObjectDto[] {item}));
    }

    /**
     * Saves a site recovery job of one Hyper-V action of the given type, to which the given function gives its items or containers,
     * applies the changes tracked after the save, runs it until it ends and answers the state of the run, of the action, of each of
     * its items and the replication states of the given replicas.
     */
    private static List<Object> siteRecovery(List<Long> jobIds, SiteRecoveryActionDto.TYPE type, JobRunTask.SITE_RECOVERY_RUN_TYPE runType,
            JobRunTask.FAILOVER_TYPE failoverType, List<String> replicaVids, UnaryOperator<SiteRecoveryActionDto> itemsOfAction) throws Exception {
        ApplicationContext context = RunningProduct.context();
        JobService jobService = context.getBean(JobService.class);
        GenericResolver gr = context.getBean(GenericResolver.class);
        SiteRecoveryActionDto action = itemsOfAction.apply(new SiteRecoveryActionDto().setType(type).setPosition(0)
            .setUuid(UUID.randomUUID().toString()).setEnabled(true).setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT)
            .setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP).setActionMode(SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL)
            .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerSourceVmsOff(failoverType != null).setPowerVmsOn(false)));
        Long id = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY)
            .setHvType(ApiConstants.HvType.HYPERV).setName("Hyper-V site recovery " + System.currentTimeMillis())
            .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0])
            .setActions(new SiteRecoveryActionDto[] {action}))).getJobId();
        jobIds.add(id);
        awaitIct();
        Job job = gr.get(Job.class, id);
        jobService.run(new RunJobRequest().setJobIds(new Long[] {id}).setRunType(JobRunTask.RUN_TYPE.ALL)
            .setSiteRecoveryRunType(runType).setFailoverType(failoverType));
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job)); i++) {
            Thread.sleep(1000);
        }
        List<Object> outcome = new ArrayList<>();
        gr.read(() -> {
            for (JobExecution execution : gr.getMultipleByAttribute(JobExecution.class, null, "job", gr.get(Job.class, id))) {
                outcome.add(execution.getState());
                for (SiteRecoveryActionExecution actionRun : context.getBean(SiteRecoveryActionExecutionService.class).getByJobExecution(execution)) {
                    outcome.add(actionRun.getState());
                    gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", actionRun)
                        .forEach(item -> outcome.add(item.getState()));
                }
            }
            replicaVids.forEach(vid -> outcome.add(((VirtualMachine) InventoryUtils.get(gr, vid)).getReplicationState()));
        });
        return outcome;
    }

    /**
     * Applies the changes tracked for the jobs once no other application of them runs, as after a save.
     */
    private static void awaitIct() throws Exception {
        while (RunningProduct.context().getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
            IctService.REASON.AFTER_JOB_GROUP_CHANGE)).isConcurrentIctSkip()) {
            Thread.sleep(500);
        }
    }

    interface Check {
        void verify(String hostVid, List<String> targetVids, List<Long> jobIds) throws Exception;
    }

    /**
     * Adds an emulated Hyper-V host, saves the job that the given function makes of its two VMs, applies the changes tracked for it and
     * runs it; checks that both VMs succeeded, hands the host, the target vids of the job objects and the job ids to the check, and
     * removes the jobs, last first (a replication with its replicas, which then leave the inventory), and the host.
     */
    private static void run(Function<List<VirtualMachine>, JobDto> jobOfVms, Check check) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Long> jobIds = new ArrayList<>();
        List<HypervDiscoveryItem> made = new ArrayList<>();
        try {
            List<JobDto> dto = new ArrayList<>();
            List<String> hostVid = new ArrayList<>();
            runAs.runAs(() -> {
                HypervDiscoveryItem di = gr.save(new HypervDiscoveryItem().setType(HypervDiscoveryItem.TYPE.HOST).setName("Emulated Hyper-V").setPort(5986)
                    .setHost("hyperv-" + System.currentTimeMillis() + ".emulated").setUsername("admin").setPassword("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmed(true));
                made.add(di);
                context.getBean(HypervisorDiscoveryService.class).refresh((RefreshRequest) new RefreshRequest().setDiscoveryItem(di).setAsync(false));
                gr.read(() -> {
                    List<VirtualMachine> vms = new ArrayList<>();
                    for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                        if (di.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                            vms.add(vm);
                        }
                    }
                    assertEquals(2, vms.size());
                    dto.add(jobOfVms.apply(vms));
                    hostVid.add(InventoryTypeService.toVid(vms.get(0).getHost()));
                });
            }, BasicAccountInfo.createMasterSystem());
            List<String> targetVids = new ArrayList<>();
            assertEquals(List.of(JobExecutionStep.STATE.SUCCEEDED, JobExecutionStep.STATE.SUCCEEDED), saveAndRun(dto.get(0), jobIds, targetVids));
            runAs.runAs(() -> check.verify(hostVid.get(0), targetVids, jobIds), BasicAccountInfo.createMasterSystem());
            if (dto.get(0).getType() == ApiConstants.JOB_TYPE.REPLICATION) {
                removeWithTargets(jobIds, targetVids);
            }
        } finally {
            removeJobs(jobIds);
            runAs.runAs(() -> {
                if (!made.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(HypervDiscoveryItem.class, made.get(0).getId())));
                }
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    /**
     * Removes the jobs as {@link #removeJobs} does (a replication with its replicas) and checks that the given targets leave the inventory.
     */
    private static void removeWithTargets(List<Long> jobIds, List<String> targetVids) throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        removeJobs(jobIds);
        for (int i = 0; i < 60 && !targetVids.isEmpty(); i++) {
            Thread.sleep(1000);
            RunningProduct.context().getBean(RunAsService.class).runAs(() -> gr.read(() -> targetVids.removeIf(vid -> InventoryUtils.get(gr, vid) == null)),
                BasicAccountInfo.createMasterSystem());
        }
        assertEquals(List.of(), targetVids);
    }

    /**
     * Removes the jobs, last first, and empties the list.
     */
    private static void removeJobs(List<Long> jobIds) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        context.getBean(RunAsService.class).runAs(() -> {
            for (int i = jobIds.size() - 1; i >= 0; i--) {
                Job job = gr.get(Job.class, jobIds.remove(i));
                // a flash boot job goes without its targets, which its next run would discard
                context.getBean(JobService.class).remove(job, job.getType() == Job.TYPE.FLASH_BOOT);
            }
        }, BasicAccountInfo.createMasterSystem());
    }

    /**
     * Saves a Hyper-V job of the given objects, adds its id to the list, applies the changes tracked for Hyper-V jobs and runs it; once
     * it has ended, adds the target vids of its objects to the given list and returns the states of its steps.
     */
    private static List<JobExecutionStep.STATE> saveAndRun(JobDto dto, List<Long> jobIds, List<String> targetVids) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Job> jobs = new ArrayList<>();
        runAs.runAs(() -> {
            JobDto job = dto.setHvType(ApiConstants.HvType.HYPERV).setName("Hyper-V " + dto.getType() + " " + System.currentTimeMillis())
                .setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions((dto.getOptions() == null ? new JobOptionsDto() : dto.getOptions()).setProfilingEnabled(false))
                .setSchedules(new ScheduleDto[0]);
            jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(job)).getJobId());
            jobs.add(gr.get(Job.class, jobIds.get(jobIds.size() - 1)));
            // the save queues changes of its own, which a run of them at the same time skips
            for (int i = 0; i < 60 && context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.HYPERV)).isConcurrentIctSkip(); i++) {
                Thread.sleep(500);
            }
            // a job that names containers gets its items from the changes after a job change, which that run may have skipped
            if (dto.getContainers() != null) {
                awaitIct();
            }
        }, BasicAccountInfo.createMasterSystem());
        return runJob(jobIds.get(jobIds.size() - 1), targetVids);
    }

    /**
     * Runs the job; once it has ended, adds the target vids of its objects to the given list and returns the states of the steps of its
     * runs.
     */
    private static List<JobExecutionStep.STATE> runJob(Long jobId, List<String> targetVids) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        List<Job> jobs = new ArrayList<>();
        List<JobExecutionStep.STATE> states = new ArrayList<>();
        runAs.runAs(() -> {
            jobs.add(gr.get(Job.class, jobId));
            context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {jobId}).setRunType(JobRunTask.RUN_TYPE.ALL));
        }, BasicAccountInfo.createMasterSystem());
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(jobs.get(0))); i++) {
            Thread.sleep(1000);
        }
        runAs.runAs(() -> gr.read(() -> {
            gr.get(Job.class, jobs.get(0).getId()).getObjects().forEach(jo -> targetVids.add(jo.getTargetVid()));
            for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                if (jobs.get(0).getId().equals(step.getJob().getId())) {
                    states.add(step.getState());
                }
            }
        }), BasicAccountInfo.createMasterSystem());
        return states;
    }
}
