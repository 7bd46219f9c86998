package com.company.product.hypervisors.vme.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vme.discovery.core.VmeDiscoveryService;
import com.company.product.hypervisors.vme.discovery.core.call.CreateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * A VME backup job, begun behind the licence check (the facades that add a VME manager, save and run a job are licensed): VME has
 * neither an emulated discovery nor an emulated plugin, so the test adds a manager through the VME discovery service, stores a host
 * and two VMs under it and saves a backup job of both VMs into a repository. Its run passes the job-level actions and fails each VM at
 * the refresh of its resources, which asks the VME manager's API (not emulated); the VME plugin, which the emulation refuses, is not
 * reached and no VM is backed up.
 */
class VmeBackupRunJobTest {

    @Test
    void aBackupJobOfTwoVmsSavesAndRunsUpToTheVmeManager() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated VME", "/tmp/vme-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<VmeDiscoveryItem> di = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        long jobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                di.add(context.getBean(VmeDiscoveryService.class).create(new CreateVmeDiscoveryItemRequest().setName("VME " + run)
                    .setHost("vme-" + run + ".emulated").setUsername("admin").setPassword("secret").setPort(443)));
                VmeCloud cloud = new VmeCloud().setDiscoveryItem(di.get(0)).setName("cloud").setUuid("cloud-" + run);
                VmeCluster cluster = new VmeCluster().setCloud(cloud).setName("cluster").setUuid("cluster-" + run);
                VmeHost host = new VmeHost().setCluster(cluster).setName("host").setUuid("host-" + run).setHostname("host-" + run).setCoreCount(8)
                    .setSocketCount(1).setMemorySize(32L << 30);
                List<Hierarchical> items = new ArrayList<>(List.of(cloud, cluster, host));
                for (int i = 1; i <= 2; i++) {
                    items.add(new VmeVirtualMachine().setHost(host).setName("vm" + i).setUuid("vm" + i + "-" + run).setVmId((long) i).setCoreCount(2)
                        .setMemorySize(4L << 30));
                }
                for (Hierarchical item : items) {
                    item.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(item);
                    if (item instanceof VmeVirtualMachine vm) {
                        vids.add(InventoryTypeService.toVid(vm));
                    }
                }
            });
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.VME, "VME backup " + run, repoId, vids);
            assertEquals(List.of("FAILED", "FAILED", "null", "null"), BackupJobRun.outcome(jobId).stream().map(String::valueOf).toList());
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                if (!di.isEmpty()) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(VmeDiscoveryItem.class, di.get(0).getId())));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
    }
}
