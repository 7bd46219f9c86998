package com.company.product.hypervisors.vcloud.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.emulation.plugin.vcloud.discovery.VcloudDiscoveryEmulator;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;

/**
 * A vCloud backup job run, begun behind the licence check (the facades that save and run a job are licensed): a vCloud discovery
 * item is filled by the emulated discovery with a vApp of two VMs (the product has no refresh of a vCloud discovery item to run it
 * from); the vApp, marked inaccessible, comes back with both VMs through the product's refresh of the vApp, which runs the emulated
 * discovery outside production mode. A backup job of both VMs into a repository of the emulated transporter then runs, and each VM
 * has a recovery point in the repository. The test removes the director with its inventory through the hypervisor discovery service,
 * which reaches the vCloud integration.
 */
class VcloudBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedVappIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated vCloud", "/tmp/vcloud-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<VcloudDiscoveryItem> made = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        long jobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                VcloudDiscoveryItem di = gr.save(new VcloudDiscoveryItem().setHost("vcd-" + run + ".emulated").setPort(443).setUsername("admin")
                    .setPassword("secret").setPasswordPrevious("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setName("vCloud " + run).setAdded(DatetimeUtils.getCurrentDatetime()));
                made.add(di);
                context.getBean(VcloudDiscoveryEmulator.class).emulateRefresh(di);
                Vapp vapp = context.getBean(VappService.class).getWithDiscoveryItem(di).get(0);
                gr.write(() -> gr.reattach(vapp).setCondition(Hierarchical.CONDITION.INACCESSIBLE));
                context.getBean(VappService.class).refresh(vapp);
                gr.read(() -> {
                    if (gr.reattach(vapp).getCondition() == Hierarchical.CONDITION.NORMAL) {
                        gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", gr.reattach(vapp))
                            .forEach(vm -> vids.add(InventoryTypeService.toVid(vm)));
                    }
                });
            });
            assertEquals(2, vids.size());
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.VCLOUD, "vCloud backup " + run, repoId, vids);
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), BackupJobRun.outcome(jobId));
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                for (VcloudDiscoveryItem di : made) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(VcloudDiscoveryItem.class, di.getId())));
                    left.add(gr.get(VcloudDiscoveryItem.class, di.getId()));
                    vids.forEach(vid -> left.add(InventoryUtils.get(gr, vid)));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(Arrays.asList(null, null, null), left);
    }
}
