package com.company.product.hypervisors.physical.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.emulation.plugin.physical.discovery.PhysicalDiscoveryEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run of physical machines, begun behind the licence check (the facades that add a machine, save and run a job are
 * licensed): the services below them add two Windows machines, whose refresh the emulated discovery serves, save a backup job of them
 * into a repository of the emulated transporter and run it (the job refreshes the machines first); each machine then has a recovery
 * point in the repository. Removing the job cleans its states up on each machine through the transporter on it.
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
            BackupJobRun.runAs(() -> {
                for (PhysicalDiscoveryItem di : machines) {
                    discovery.remove(gr.get(PhysicalDiscoveryItem.class, di.getId()));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }
}
