package com.company.product.hypervisors.physical.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.JobRunReport;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.emulation.plugin.physical.discovery.PhysicalDiscoveryEmulator;
import com.company.product.emulation.plugin.vmware.vsphere.EmuInventory;
import com.company.product.emulation.plugin.vmware.vsphere.EmulatedVsphereClientFactory;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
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
import com.company.product.services.reporting.core.ReportingConstants;

/**
 * Jobs that bring backups of physical machines to VMware, begun behind the licence check (the facades that save and run a job are
 * licensed): two Windows machines, whose refresh the emulated discovery serves, are backed up into a repository of the emulated
 * transporter, then the services below the facades save and run a flash boot job and a recovery job of both backups into the first
 * emulated vCenter; each machine then runs as a VM of that vCenter's inventory under the name given to it (until the next run of
 * the flash boot job discards it); the recovery job's run reports name the datastore it wrote to. The VMs are destroyed again at the end.
 */
class PhysicalToVmwareRecoveryJobTest {

    private static final long RUN = System.currentTimeMillis();
    private static final List<PhysicalDiscoveryItem> MACHINES = new ArrayList<>();
    private static final List<String> BACKUPS = new ArrayList<>();
    private static final List<Long> JOBS = new ArrayList<>();
    private static String repoId;

    @BeforeAll
    static void backUpTwoMachines() throws Exception {
        repoId = RunningProduct.createLocalRepository(RunningProduct.admin(), "Emulated machines to VMware", "/tmp/physical-p2v-" + RUN);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        PhysicalDiscoveryService discovery = context.getBean(PhysicalDiscoveryService.class);
        List<String> vids = new ArrayList<>();
        BackupJobRun.runAs(() -> {
            for (String host : List.of("p2v1-" + RUN + ".emulated", "p2v2-" + RUN + ".emulated")) {
                MACHINES.add(discovery.create(new CreatePhysicalDiscoveryItemRequest().setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setName(host)
                    .setHost(host).setSshPort(22).setUsername("Administrator").setPassword("secret")));
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(MACHINES.getLast()).setAsync(false));
                gr.read(() -> vids.add(InventoryTypeService.toVid(context.getBean(PhysicalDiscoveryEmulator.class).findEmulatedMachine(MACHINES.getLast()))));
            }
        });
        JOBS.add(BackupJobRun.saveAndRun(ApiConstants.HvType.PHYSICAL, "Physical backup to VMware " + RUN, repoId, vids));
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), BackupJobRun.outcome(JOBS.getFirst()));
        BackupJobRun.runAs(() -> gr.read(() -> gr.get(Job.class, JOBS.getFirst()).getObjects().forEach(jo -> BACKUPS.add(jo.getTargetVid()))));
    }

    /**
     * The second run of the flash boot job discards the booted VMs (they leave the emulated host and the inventory, and the items'
     * targets are cleared); the third boots them again.
     */
    @Test
    void bootsTheBackedUpMachinesAsVmsOfAnEmulatedVcenterThenDiscardsThem() throws Exception {
        long id = save(ApiConstants.JOB_TYPE.FLASH_BOOT, "zz-boot", false);
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED", "zz-boot 0", "zz-boot 1"), run(id));
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<VirtualMachine> booted = new ArrayList<>();
        BackupJobRun.runAs(() -> gr.read(() -> gr.get(Job.class, id).getObjects().forEach(jo -> booted.add(InventoryUtils.get(gr, jo.getTargetVid())))));
        assertEquals(Arrays.asList("SUCCEEDED", "SUCCEEDED", null, null), run(id));
        BackupJobRun.runAs(() -> {
            EmuInventory host = EmulatedVsphereClientFactory.inventoryIfEmulated(EmulatedVcenter.HOSTS[0]);
            for (VirtualMachine vm : booted) {
                gr.read(() -> assertNull(gr.get(VirtualMachine.class, vm.getId())));
                assertNull(host.resolve(VmwareUtils.mor(vm.getMorId(), "VirtualMachine")));
            }
        });
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED", "zz-boot 0", "zz-boot 1"), run(id));
    }

    @Test
    void recoversTheBackedUpMachinesToVmsOfAnEmulatedVcenter() throws Exception {
        long id = save(ApiConstants.JOB_TYPE.RECOVERY_VMS, "zz-recovered", false);
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED", "zz-recovered 0", "zz-recovered 1"), run(id));
        // its run reports name the datastore that it recovered to (no disk of the machines is mapped to one)
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        List<String> datastore = new ArrayList<>();
        BackupJobRun.runAs(() -> gr.read(() -> datastore.add(((Datastore) InventoryUtils.get(gr, gr.get(Job.class, id).getObjects().getFirst()
            .getTargetStorageVid())).getName())));
        for (ReportingConstants.OUTPUT_TYPE type : List.of(ReportingConstants.OUTPUT_TYPE.CSV, ReportingConstants.OUTPUT_TYPE.PDF)) {
            String report = JobRunReport.text(id, type);
            assertTrue(report.contains(datastore.getFirst()) && report.contains("Datastore name"), report);
        }
    }

    /**
     * A recovery job that names the backup job as its container, and lists no machine, gets both backups from the ICT that its save
     * queues, and recovers both.
     */
    @Test
    void recoversTheMachinesOfTheBackupJobThatItNames() throws Exception {
        long id = save(ApiConstants.JOB_TYPE.RECOVERY_VMS, "zz-named", true);
        ApplicationContext context = RunningProduct.context();
        BackupJobRun.runAs(() -> {
            while (context.getBean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_JOB_GROUP_CHANGE)).isConcurrentIctSkip()) {
                Thread.sleep(500);
            }
        });
        GenericResolver gr = context.getBean(GenericResolver.class);
        Set<String> names = new HashSet<>();
        BackupJobRun.runAs(() -> gr.read(() -> BACKUPS.forEach(vid -> names.add(InventoryUtils.<BackupObject>get(gr, vid).getName()))));
        List<String> outcome = run(id);
        assertEquals(List.of("SUCCEEDED", "SUCCEEDED"), outcome.subList(0, 2));
        // each object's VM is named after its backup
        assertEquals(names, new HashSet<>(outcome.subList(2, outcome.size())));
    }

    @AfterAll
    static void remove() throws Exception {
        GenericResolver gr = RunningProduct.context().getBean(GenericResolver.class);
        PhysicalDiscoveryService discovery = RunningProduct.context().getBean(PhysicalDiscoveryService.class);
        List<String> vms = new ArrayList<>();
        BackupJobRun.runAs(() -> gr.read(() -> JOBS.forEach(id -> gr.get(Job.class, id).getObjects().forEach(jo -> vms.add(jo.getTargetVid())))));
        // the booted and recovered VMs are destroyed first, then the jobs are removed without their targets
        BackupJobRun.runAs(() -> {
            for (String vid : vms) {
                Object vm = vid == null ? null : InventoryUtils.get(gr, vid);
                if (vm instanceof VirtualMachine) {
                    RunningProduct.context().getBean(HypervisorDiscoveryService.class).destroyVirtualMachine(new DestroyVirtualMachineRequest()
                        .setVirtualMachine((VirtualMachine) vm));
                }
            }
        });
        for (Long id : JOBS.reversed()) {
            BackupJobRun.runAs(() -> RunningProduct.context().getBean(JobService.class).remove(gr.get(Job.class, id), true));
        }
        BackupJobRun.runAs(() -> {
            for (PhysicalDiscoveryItem di : MACHINES) {
                discovery.remove(gr.get(PhysicalDiscoveryItem.class, di.getId()));
            }
        });
        call(RunningProduct.admin(), "BackupManagement", "remove", "[" + repoId + ",true]");
    }

    /**
     * Saves a job of the type from both backups into the first host and datastore of the first emulated vCenter, and answers its id;
     * the job lists the backups, or names the backup job instead.
     */
    private static long save(ApiConstants.JOB_TYPE type, String targetName, boolean namingBackupJob) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        Long diId = EmulatedVcenter.discoveryItemIds().getFirst();
        List<JobObjectDto> objects = new ArrayList<>();
        List<JobContainerDto> containers = new ArrayList<>();
        long[] id = new long[1];
        BackupJobRun.runAs(() -> gr.read(() -> {
            String host = InventoryTypeService.toVid(gr.getAll(EsxHost.class).stream().filter(h -> diId.equals(h.getDiscoveryItem().getId())).findFirst().get());
            String datastore = InventoryTypeService.toVid(gr.getAll(Datastore.class).stream().filter(d -> diId.equals(d.getDiscoveryItem().getId())).findFirst().get());
            for (String backup : BACKUPS) {
                objects.add(new JobObjectDto().setSourceVid(backup).setTargetLuVid(host).setTargetStorageVid(datastore)
                    .setTargetName(targetName + " " + objects.size()).setNumberOfCpus(1).setNumberOfCores(2).setMemorySize(2048L).setPosition(objects.size()));
            }
            if (namingBackupJob) {
                objects.clear();
                containers.add(new JobContainerDto().setSourceVid(InventoryTypeService.toVid(gr.get(Job.class, JOBS.getFirst())))
                    .setTargetVid(new String[] {host, datastore, null, ""}).setPosition(0));
            }
        }));
        BackupJobRun.runAs(() -> {
            id[0] = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(type).setHvType(ApiConstants.HvType.PHYSICAL)
                .setName("Physical " + targetName + " " + RUN).setSchedules(new ScheduleDto[0]).setObjects(objects.toArray(new JobObjectDto[0]))
                .setContainers(containers.toArray(new JobContainerDto[0]))
                .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerVmsOn(false).setGenerateMac(false)
                    .setNamingType(JobOptionsDto.NAMING_TYPE.USE_FROM_REPLICA_INFO)
                    .setRecoveryType(ApiConstants.RECOVERY_TYPE.PRODUCTION)))).getJobId();
            JOBS.add(id[0]);
        });
        return id[0];
    }

    /**
     * Runs the job and answers the states of the steps of this run, then per object the name of its target VM where that VM is in the
     * first emulated vCenter's inventory.
     */
    private static List<String> run(long id) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Long diId = EmulatedVcenter.discoveryItemIds().getFirst();
        List<Job> job = new ArrayList<>();
        BackupJobRun.runAs(() -> {
            job.add(gr.get(Job.class, id));
            context.getBean(JobService.class).run(new RunJobRequest().setJobIds(new Long[] {id}).setRunType(JobRunTask.RUN_TYPE.ALL));
        });
        for (int i = 0; i < 120 && (i < 3 || context.getBean(JobExecutionService.class).isRunningNow(job.getFirst())); i++) {
            Thread.sleep(1000);
        }
        List<String> outcome = new ArrayList<>();
        BackupJobRun.runAs(() -> gr.read(() -> {
            List<JobExecutionStep> steps = gr.getAll(JobExecutionStep.class).stream().filter(step -> step.getJob().getId() == id).toList();
            long last = steps.stream().mapToLong(step -> step.getJobExecution().getId()).max().getAsLong();
            steps.stream().filter(step -> step.getJobExecution().getId() == last).forEach(step -> outcome.add(step.getState().name()));
            for (JobObject jo : gr.get(Job.class, id).getObjects()) {
                VirtualMachine vm = jo.getTargetVid() == null ? null : InventoryUtils.get(gr, jo.getTargetVid());
                outcome.add(vm == null || !diId.equals(vm.getDiscoveryItem().getId()) ? null : vm.getName());
            }
        }));
        return outcome;
    }
}
