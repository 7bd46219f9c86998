package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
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
 * Recovery and replication job runs, begun behind the licence check (the facades that save and run a job are licensed): the job
 * service saves a job of two items of {@link ProxmoxBackup} (its backups, its VMs) with the node and a storage of the emulated Proxmox
 * server as targets and runs it on the emulated plugin, which recovers backups and refuses replications.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxRecoveryAndReplicationJobTest {

    /**
     * Each backup is recovered into a VM that the inventory holds on the target node, left powered off as the job asks; removing the job
     * with its targets removes them.
     */
    @Test
    void recoversTwoBackedUpVmsOntoTheNodeOfTheEmulatedProxmoxServer() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        List<String> recovered = new ArrayList<>();
        List<String> outcome = run(ApiConstants.JOB_TYPE.RECOVERY_VMS, backup, recovered, gr -> {
            List<List<Identifiable>> backups = new ArrayList<>();
            for (Long id : backup.backupObjectIds) {
                BackupObject bo = gr.get(BackupObject.class, id);
                backups.add(new ArrayList<>(List.of(bo)));
                backups.getLast().addAll(bo.getSavepoints().get(0).getVirtualDisks());
            }
            return backups;
        });
        assertEquals(List.of("SUCCEEDED on the node", "SUCCEEDED on the node"), outcome);
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        for (int i = 0; i < 60 && !recovered.isEmpty(); i++) {
            Thread.sleep(1000);
            BackupJobRun.runAs(() -> gr.read(() -> recovered.removeIf(vid -> InventoryUtils.get(gr, vid) == null)));
        }
        assertEquals(List.of(), recovered);
    }

    @Test
    void replicatesTwoVmsOfTheEmulatedProxmoxServer() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        List<String> outcome = run(ApiConstants.JOB_TYPE.REPLICATION, backup, new ArrayList<>(), gr -> {
            List<List<Identifiable>> vms = new ArrayList<>();
            for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                if (vm.getName().startsWith("emu-vm-") && backup.discoveryItem.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                    vms.add(new ArrayList<>(List.of(vm)));
                    vms.getLast().addAll(vm.getVirtualDisks());
                }
            }
            return vms;
        });
        // the emulated plugin refuses replications: each VM's run ends at the plugin call of its data copy
        assertEquals(List.of("FAILED null", "FAILED null", "emu-vm-100: ReplicationDataCopy failed: FeatureNotSupportedException",
            "emu-vm-101: ReplicationDataCopy failed: FeatureNotSupportedException"), outcome);
    }

    /**
     * Runs a job of the sources (each given with the disks it maps to the storage) and answers, per job object, the state of its step and whether its target
     * is a VM that the inventory holds on the target node, then the reason of each item that failed; the targets that are VMs go to
     * the given list. The job is then removed with its targets.
     */
    private static List<String> run(ApiConstants.JOB_TYPE type, ProxmoxBackup backup, List<String> targets,
            Function<GenericResolver, List<List<Identifiable>>> sources)
            throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        List<Job> job = new ArrayList<>();
        List<String> node = new ArrayList<>();
        BackupJobRun.runAs(() -> {
            List<JobObjectDto> objects = new ArrayList<>();
            gr.read(() -> {
                ProxmoxHost host = gr.getAll(ProxmoxHost.class).stream().filter(h -> backup.discoveryItem.getId().equals(h.getDiscoveryItem().getId()))
                    .findFirst().orElseThrow();
                node.add(InventoryTypeService.toVid(host));
                String storage = gr.getAll(ProxmoxStorage.class).stream().filter(s -> s.getUuid().endsWith("-local-zfs") && s.getHosts().stream().anyMatch(h -> host.getId().equals(h.getId())))
                    .map(InventoryTypeService::toVid).findFirst().orElseThrow();
                for (List<Identifiable> source : sources.apply(gr)) {
                    objects.add(new JobObjectDto().setSourceVid(InventoryTypeService.toVid(source.get(0))).setTargetLuVid(node.get(0))
                        .setTargetStorageVid(storage).setPosition(objects.size()).setMappings(source.subList(1, source.size()).stream()
                            .map(disk -> new ComponentMappingDto().setSourceVid(InventoryTypeService.toVid(disk)).setTargetVid(storage)
                                .setType(ComponentMappingDto.MAPPING_TYPE.NORMAL)).toArray(ComponentMappingDto[]::new)));
                }
            });
            JobDto dto = new JobDto().setType(type).setHvType(ApiConstants.HvType.PROXMOX).setName("Proxmox " + type + " " + System.currentTimeMillis())
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerVmsOn(false).setGenerateMac(false)
                    .setRecoveryType(ApiConstants.RECOVERY_TYPE.PRODUCTION))
                .setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]));
            job.add(gr.get(Job.class, jobService.saveJob(new SaveJobRequest().setDto(dto)).getJobId()));
            jobService.run(new RunJobRequest().setJobIds(new Long[] {job.get(0).getId()}).setRunType(JobRunTask.RUN_TYPE.ALL));
        });
        try {
            for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job.get(0))); i++) {
                Thread.sleep(1000);
            }
            List<String> outcome = new ArrayList<>();
            BackupJobRun.runAs(() -> gr.read(() -> {
                for (JobObject object : gr.get(Job.class, job.get(0).getId()).getObjects()) {
                    for (JobExecutionStep step : gr.getAll(JobExecutionStep.class)) {
                        if (job.get(0).getId().equals(step.getJob().getId()) && object.getSourceVid().equals(step.getSourceVid())) {
                            Object target = object.getTargetVid() == null ? null : InventoryUtils.get(gr, object.getTargetVid());
                            if (target instanceof VirtualMachine) {
                                targets.add(object.getTargetVid());
                            }
                            outcome.add(step.getState() + (target instanceof VirtualMachine vm && node.get(0).equals(InventoryTypeService.toVid(vm.getHost()))
                                ? " on the node" : " " + object.getTargetVid()));
                        }
                    }
                }
            }));
            outcome.addAll(BackupJobRun.failureReasons(job.get(0).getId()));
            return outcome;
        } finally {
            BackupJobRun.remove(job.get(0).getId());
        }
    }
}
