package com.company.product.hypervisors.physical.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.emulation.plugin.physical.discovery.PhysicalDiscoveryEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run of physical machines, begun behind the licence check (the facades that add a machine, save and run a job are
 * licensed): the services below them add two Windows machines, whose refresh the emulated discovery serves, save a backup job of them
 * into a repository of the emulated transporter and run it (the job refreshes the machines first); each machine then has a recovery
 * point in the repository. Removing the job cleans its states up on each machine through the transporter on it. A file-level job of
 * a folder of the first machine runs through its strategy up to the accounting of the backup that the emulated plugin reports, which
 * fails: the plugin does not store it in the emulated repository (README).
 */
class PhysicalBackupRunJobTest {

    @Test
    void backsUpTwoEmulatedPhysicalMachinesIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated machines", "/tmp/physical-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        PhysicalDiscoveryService discovery = context.getBean(PhysicalDiscoveryService.class);
        List<PhysicalDiscoveryItem> machines = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        long jobId = -1;
        long fileJobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                for (String host : List.of("pm1-" + run + ".emulated", "pm2-" + run + ".emulated")) {
                    machines.add(discovery.create(new CreatePhysicalDiscoveryItemRequest().setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setName(host)
                        .setHost(host).setSshPort(22).setUsername("Administrator").setPassword("secret")));
                    discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(machines.getLast()).setAsync(false));
                    // refreshed ten minutes ago: the job refreshes the machine before it backs it up
                    gr.write(() -> vids.add(InventoryTypeService.toVid(context.getBean(PhysicalDiscoveryEmulator.class).findEmulatedMachine(machines.getLast())
                        .setUpdated(DatetimeUtils.getCurrentDatetime().minusMinutes(10)))));
                }
            });
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.PHYSICAL, "Physical backup " + run, repoId, vids);
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), BackupJobRun.outcome(jobId));
            fileJobId = saveAndRunFileLevel("Physical files " + run, repoId, vids.getFirst(), "C:\\Data");
            assertEquals(Arrays.asList("FAILED", null), BackupJobRun.outcome(fileJobId));
            assertTrue(Pattern.compile("\\[Job Physical files " + run + " .* Cannot update the backup emu-physical-flr-")
                .matcher(Files.readString(Path.of("logs/product.log"))).find());
            BackupJobRun.remove(fileJobId);
            fileJobId = -1;
            // the job removed, the emulated plugin's cleanup of its states is given each machine with the transporter on it
            BackupJobRun.remove(jobId);
            jobId = -1;
            List<String> hosts = machines.stream().map(PhysicalDiscoveryItem::getHost).toList();
            List<String> cleaned = List.of();
            for (int i = 0; i < 30 && cleaned.size() < hosts.size(); i++) {
                Thread.sleep(i == 0 ? 0 : 1000);
                String log = Files.readString(Path.of("logs/product.log"));
                cleaned = hosts.stream().filter(host -> log.contains("Emulator: cleanup of CleanupJobRequest(jobType=BACKUP, sourceType=null, hostInfo=HostInfo(name=" + host
                    + ", host=" + host + ", port=22, useRemoteHostnameResolution=false, transporterHostInfo=TransporterHostInfo(name=" + host + ", host=" + host + ",")).toList();
            }
            assertEquals(hosts, cleaned);
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            if (fileJobId >= 0) {
                BackupJobRun.remove(fileJobId);
            }
            BackupJobRun.runAs(() -> {
                for (PhysicalDiscoveryItem di : machines) {
                    discovery.remove(gr.get(PhysicalDiscoveryItem.class, di.getId()));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }

    /**
     * Saves a file-level job of the folder of the machine (mapped to the machine's volume) into the repository and runs it; answers
     * the saved job's id.
     */
    private static long saveAndRunFileLevel(String name, String repoId, String machineVid, String folder) throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        long[] id = new long[1];
        String[] volumeVid = new String[1];
        BackupJobRun.runAs(() -> {
            gr.read(() -> volumeVid[0] = InventoryTypeService.toVid(((PhysicalMachine) InventoryUtils.get(gr, machineVid)).getVolumes().getFirst()));
            JobObjectDto object = new JobObjectDto().setSourceVid(machineVid).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId).setPosition(0)
                .setMappings(new ComponentMappingDto[] {new ComponentMappingDto().setSourceIdentifier(folder).setSourceVid(volumeVid[0])});
            id[0] = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.FILE_LEVEL).setHvType(ApiConstants.HvType.PHYSICAL)
                .setName(name).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[] {object}))).getJobId();
            jobService.run(new RunJobRequest().setJobIds(new Long[] {id[0]}).setRunType(JobRunTask.RUN_TYPE.ALL));
        });
        return id[0];
    }
}
