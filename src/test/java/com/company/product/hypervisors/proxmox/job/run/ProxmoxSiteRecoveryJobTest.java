package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunScriptActionDetailsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
import com.company.product.services.util.volatiles.model.VolatileObject;

/**
 * A site recovery job run, begun behind the licence check (the facades that add a Proxmox server, save and run a job are licensed):
 * below them, a VM of an emulated Proxmox server becomes a replica with one recovery point, as a replication accounts its snapshots, and
 * a site recovery job, saved through the job service with one Proxmox failover action that names a replication job of that replica as its
 * container, gets the replica from the ICT, keeps it in that container when the job as the editor reads it back is saved again, and runs
 * to its end on the emulated plugin: the job, the action and its item succeed, and the VM the failover leaves running is marked failed over.
 */
class ProxmoxSiteRecoveryJobTest {

    private static final Path LOG = Path.of("logs/product.log");

    @Test
    void failsOverAReplicaOfAnEmulatedProxmoxServer() throws Exception {
        assertEquals(List.of(JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
            REPLICATION_STATE.FAILOVER, true), failOver(1, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN));
    }

    /**
     * A test failover of the replica of a replication job takes a protective snapshot of the replica before it replicates the last
     * changes, which the emulated plugin refuses: the failed item, left without a target, reverts the replica to its snapshot and
     * removes the snapshot, so no snapshot of the replica is left accounted, while the job's log tells that the item's main run took
     * one.
     */
    @Test
    void aTestFailoverRevertsTheReplicaToItsProtectiveSnapshot() throws Exception {
        assertEquals(Arrays.asList(JobExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.FAILED,
            null, false, 0, 1L), failOver(1, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST));
    }

    /**
     * A site recovery job, saved through the job service with a stop and then a start action of the two running VMs of an emulated
     * Proxmox server and a script action on the server: the actions and both items of each succeed, the power change of each item ends
     * OK (a VM already in the state would be skipped: the stop powered the VMs off and the start on), the VMs are left powered on again
     * and the run report lists the actions with their state (the PDF; the CSV has the job's row alone). An edit of the job, read back
     * as the editor gets it, that swaps the positions of the stop action's VMs and leaves the first VM out of the start action keeps the
     * items, the stop action's in their new order (the order its run takes them in), and removes that one.
     */
    @Test
    void stopsAndStartsVmsOfAnEmulatedProxmoxServer() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        JobService jobService = context.getBean(JobService.class);
        List<ProxmoxDiscoveryItem> di = new ArrayList<>();
        List<Long> jobId = new ArrayList<>();
        List<VirtualMachine> vms = new ArrayList<>();
        String name = "Proxmox start stop " + UUID.randomUUID();
        long logLines;
        try (var lines = Files.lines(LOG)) {
            logLines = lines.count();
        }
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                di.add(discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE start stop").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                    .setHost("pve-start-stop.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22)));
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di.get(0)).setAsync(false));
                gr.read(() -> gr.getAll(VirtualMachine.class).stream().filter(vm -> di.get(0).getId().equals(vm.getHost().getDiscoveryItem().getId()))
                    .sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(vms::add));
                SiteRecoveryActionDto.TYPE[] types = {SiteRecoveryActionDto.TYPE.PROXMOX_STOP_VM, SiteRecoveryActionDto.TYPE.PROXMOX_START_VM,
                    SiteRecoveryActionDto.TYPE.SCRIPT};
                SiteRecoveryActionDto[] actions = new SiteRecoveryActionDto[types.length];
                for (int position = 0; position < types.length; position++) {
                    actions[position] = new SiteRecoveryActionDto().setType(types[position]).setPosition(position).setUuid(UUID.randomUUID().toString())
                        .setEnabled(true).setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT).setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP)
                        .setActionMode(SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                        .setObjects(vms.stream().map(vm -> new JobObjectDto().setSourceVid(InventoryTypeService.toVid(vm)).setPosition(vms.indexOf(vm)))
                            .toArray(JobObjectDto[]::new));
                }
                actions[2].setObjects(new JobObjectDto[0]).setSiteRecoveryRunScriptActionDetails(new SiteRecoveryRunScriptActionDetailsDto()
                    .setTargetType(SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.THIS_SERVER).setScriptPath("/bin/true"));
                jobId.add(jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY).setHvType(ApiConstants.HvType.PROXMOX)
                    .setName(name).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                    .setObjects(new JobObjectDto[0]).setActions(actions))).getJobId());
                jobService.run(new RunJobRequest().setJobIds(new Long[] {jobId.get(0)}).setRunType(JobRunTask.RUN_TYPE.ALL));
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(POWER_STATE.ON, POWER_STATE.ON, JobExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
                POWER_STATE.ON, POWER_STATE.ON),
                await(context, gr, jobId.get(0), vms.stream().map(vm -> (Object) vm.getPowerState()).toList(),
                    (job, outcome) -> vms.forEach(vm -> outcome.add(gr.get(VirtualMachine.class, vm.getId()).getPowerState()))));
            try (var lines = Files.lines(LOG)) {
                assertEquals(List.of("OK", "OK", "OK", "OK"), lines.skip(logLines).filter(line -> line.contains("[" + name + "] SiteRecoveryStartStopVm ended with "))
                    .map(line -> line.replaceAll(".* ended with (\\w+).*", "$1")).toList());
            }
            // the run report: the PDF lists each action with its state, the CSV (which has no rows for actions) the job's row
            String pdf = JobRunReport.text(jobId.get(0), ReportingConstants.OUTPUT_TYPE.PDF);
            assertEquals(List.of(true, true, true, true), List.of(pdf.contains("1. Stop Proxmox VM Successful"), pdf.contains("2. Start Proxmox VM Successful"),
                pdf.contains("3. Run script Successful"),
                JobRunReport.text(jobId.get(0), ReportingConstants.OUTPUT_TYPE.CSV).contains("\n\"Successful\",")));
            // an edit of the job as read back for the editor moves the second VM of the stop action before the first and leaves the first
            // VM out of the start action: the stop action lists its items in their new order, the start action keeps the second one alone
            List<List<String>> items = new ArrayList<>();
            context.getBean(RunAsService.class).runAs(() -> {
                JobDto edited = context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, jobId.get(0)));
                for (SiteRecoveryActionDto action : edited.getActions()) {
                    items.add(Arrays.stream(action.getObjects()).map(item -> item.getSourceVid() + " " + item.getId()).toList());
                }
                edited.getActions()[0].getObjects()[0].setPosition(1);
                edited.getActions()[0].getObjects()[1].setPosition(0);
                edited.getActions()[1].setObjects(new JobObjectDto[] {edited.getActions()[1].getObjects()[1]});
                jobService.saveJob(new SaveJobRequest().setDto(edited));
                gr.read(() -> gr.get(Job.class, jobId.get(0)).getActions().forEach(action ->
                    items.add(action.getObjects().stream().map(item -> item.getSourceVid() + " " + item.getId()).toList())));
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(items.get(0).reversed(), items.get(1).subList(1, 2), List.of()), items.subList(3, 6));
        } finally {
            context.getBean(RunAsService.class).runAs(() -> {
                for (Long id : jobId) {
                    jobService.remove(gr.get(Job.class, id), false);
                }
                discovery.rollback(di.get(0));
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    /**
     * Three failover actions of the same replica that stop on error: the second finds the replica failed over by the first and fails,
     * which fails the job, and the third does not run.
     */
    @Test
    void aFailedActionThatStopsOnErrorEndsTheRunAndFailsTheJob() throws Exception {
        assertEquals(List.of(JobExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.SUCCEEDED, SiteRecoveryActionExecution.STATE.SUCCEEDED,
            SiteRecoveryActionExecution.STATE.FAILED, SiteRecoveryActionExecution.STATE.FAILED, REPLICATION_STATE.FAILOVER, true),
            failOver(3, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN));
    }

    /**
     * Runs a site recovery job of as many failover actions of one replica, and answers the state of the run, of each action execution
     * followed by its item executions, the replication state of the VM that the first action left running and whether the item of the
     * first action is in a container. The first action runs its items in parallel mode, the others one after another.
     */
    private static List<Object> failOver(int actions, JobRunTask.SITE_RECOVERY_RUN_TYPE runType) throws Exception {
        String name = "Proxmox site " + UUID.randomUUID();
        ApplicationContext context = RunningProduct.context();
        long logLines;
        try (var lines = Files.lines(LOG)) {
            logLines = lines.count();
        }
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        JobService jobService = context.getBean(JobService.class);
        List<Object> ids = new ArrayList<>();
        List<VirtualMachine> replica = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            ProxmoxDiscoveryItem di = discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE site " + actions + " " + runType)
                .setType(ProxmoxDiscoveryItem.TYPE.HOST).setHost("pve-site-" + actions + "-" + runType.name().toLowerCase() + ".emulated").setUsername("root@pam").setPassword("secret").setPort(8006)
                .setSshPort(22));
            ids.add(di);
            discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
            gr.read(() -> gr.getAll(VirtualMachine.class).stream()
                .filter(vm -> vm.getName().equals("emu-vm-100") && di.getId().equals(vm.getHost().getDiscoveryItem().getId())).forEach(replica::add));
            context.getBean(SnapshotService.class).accountSavepoints(new AccountSavepointsRequest(null, replica.get(0), new String[] {"emu-replica-1"}, null));
            // a replication job of the other VM whose item has the replica as its target, as the test failover finds it and a failover action names it
            List<String> source = new ArrayList<>();
            gr.read(() -> {
                VirtualMachine vm = gr.reattach(replica.get(0));
                source.add(InventoryTypeService.toVid(vm.getHost()));
                gr.getAll(VirtualMachine.class).stream().filter(other -> other.getName().equals("emu-vm-101") && vm.getHost().getId().equals(other.getHost().getId()))
                    .forEach(other -> source.add(InventoryTypeService.toVid(other)));
                gr.getAll(ProxmoxStorage.class).stream().filter(s -> s.getUuid().endsWith("-local-zfs") && s.getHosts().stream().anyMatch(h -> vm.getHost().getId().equals(h.getId())))
                    .forEach(s -> source.add(InventoryTypeService.toVid(s)));
                source.add(InventoryTypeService.toVid(vm.getSavepoints().get(0)));
            });
            Long replicationId = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.REPLICATION).setHvType(ApiConstants.HvType.PROXMOX)
                .setName("Proxmox replication " + UUID.randomUUID()).setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0])
                .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(source.get(1)).setTargetLuVid(source.get(0)).setTargetStorageVid(source.get(2)).setPosition(0)})))
                .getJobId();
            ids.add(replicationId);
            gr.write(() -> gr.save(gr.get(Job.class, replicationId).getObjects().get(0).setTargetVid(InventoryTypeService.toVid(replica.get(0)))));
            // a failover action names the replication job as its container, whose replica the ICT gives it after the save; a test failover
            // action is given the replica, its recovery point and its host as its item
            SiteRecoveryActionDto[] failovers = new SiteRecoveryActionDto[actions];
            for (int position = 0; position < actions; position++) {
                failovers[position] = new SiteRecoveryActionDto().setType(SiteRecoveryActionDto.TYPE.PROXMOX_FAILOVER).setPosition(position)
                    .setUuid(UUID.randomUUID().toString()).setEnabled(true).setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT)
                    .setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP)
                    .setActionMode(position == 0 ? SiteRecoveryActionDto.ACTION_MODE.PARALLEL : SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL).setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerSourceVmsOff(false));
                if (runType == JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST) {
                    failovers[position].setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(InventoryTypeService.toVid(replica.get(0))).setSavepointVid(source.get(3))
                        .setTargetLuVid(source.get(0)).setPosition(0)});
                } else {
                    failovers[position].setContainers(new JobContainerDto[] {new JobContainerDto().setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, replicationId))).setPosition(0)});
                }
            }
            JobDto dto = new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY).setHvType(ApiConstants.HvType.PROXMOX).setName(name)
                .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(failovers);
            Long jobId = jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId();
            ids.add(1, jobId);
            List<Integer> items = new ArrayList<>(List.of(0));
            for (int i = 0; i < 60 && items.getLast() < actions; i++) {
                gr.read(() -> items.add(gr.get(Job.class, jobId).getActions().stream().mapToInt(action -> action.getObjects().size()).sum()));
                Thread.sleep(items.getLast() < actions ? 1000 : 0);
            }
            // the job as the editor reads it back, saved again unchanged, keeps each action's container and item in it
            awaitIct(context);
            jobService.saveJob(new SaveJobRequest().setDto(context.getBean(JobDtoConversionService.class).create(gr.get(Job.class, jobId))));
            awaitIct(context);
            jobService.run(new RunJobRequest().setJobIds(new Long[] {jobId}).setRunType(JobRunTask.RUN_TYPE.ALL)
                .setSiteRecoveryRunType(runType));
        }, BasicAccountInfo.createMasterSystem());

        try {
            List<Object> outcome = await(context, gr, (Long) ids.get(1), List.of(), (job, states) -> {
                JobObject item = job.getActions().get(0).getObjects().get(0);
                states.add(item.getTargetVid() == null ? null : ((VirtualMachine) InventoryUtils.get(gr, item.getTargetVid())).getReplicationState());
                states.add(item.getParentContainer() != null);
                if (runType == JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST) {
                    states.add(gr.getMultipleByAttribute(VolatileObject.class, null, "parentId", replica.get(0).getUuid()).size());
                }
            });
            if (runType == JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST) {
                // the protective snapshot action of the item's main run, as the job's log tells how it ended
                try (var lines = Files.lines(LOG)) {
                    outcome.add(lines.skip(logLines).filter(line -> line.contains("[" + name + "] SiteRecoveryFailoverCreateSnapshotFromReplica ended with OK")).count());
                }
            }
            return outcome;
        } finally {
            context.getBean(RunAsService.class).runAs(() -> {
                for (Object jobId : ids.subList(1, ids.size())) {
                    jobService.remove(gr.get(Job.class, (Long) jobId), false);
                }
                discovery.rollback((ProxmoxDiscoveryItem) ids.get(0));
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    /**
     * Waits for the ICT that follows a save to end: while it applies, the job can be neither saved nor run.
     */
    private static void awaitIct(ApplicationContext context) throws Exception {
        while (context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_JOB_GROUP_CHANGE)).isConcurrentIctSkip()) {
            Thread.sleep(500);
        }
    }

    /**
     * Waits for the run of the job to end, and answers the states given first, then the state of the run, of each action execution
     * followed by its item executions, and what more adds of the job.
     */
    private static List<Object> await(ApplicationContext context, GenericResolver gr, Long jobId, List<Object> before, BiConsumer<Job, List<Object>> more)
            throws Exception {
        List<Object> outcome = new ArrayList<>();
        for (int i = 0; i < 180 && (outcome.size() <= before.size() || !(outcome.get(before.size()) instanceof JobExecution.STATE)
                || outcome.get(before.size()) == JobExecution.STATE.RUNNING); i++) {
            Thread.sleep(1000);
            outcome.clear();
            outcome.addAll(before);
            context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
                Job job = gr.get(Job.class, jobId);
                for (JobExecution run : gr.getMultipleByAttribute(JobExecution.class, null, "job", job)) {
                    outcome.add(context.getBean(JobExecutionService.class).isRunningNow(job) ? JobExecution.STATE.RUNNING : run.getState());
                    for (SiteRecoveryActionExecution action : context.getBean(SiteRecoveryActionExecutionService.class).getByJobExecution(run)) {
                        outcome.add(action.getState());
                        gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", action)
                            .forEach(item -> outcome.add(item.getState()));
                    }
                }
                more.accept(job, outcome);
            }), BasicAccountInfo.createMasterSystem());
        }
        return outcome;
    }
}
