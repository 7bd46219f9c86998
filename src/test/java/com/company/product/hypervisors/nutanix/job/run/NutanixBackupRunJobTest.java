package com.company.product.hypervisors.nutanix.job.run;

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
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;

/**
 * A backup job run, begun behind the licence check (the facades that add a Nutanix server, save and run a job are licensed): the
 * services below them add a Nutanix server that the emulated plugin serves (its node refreshes), save a backup job of its two VMs into a repository of the
 * emulated transporter and run it; each VM then has a recovery point in the repository. The test removes what it adds, the server
 * with its VMs through the hypervisor discovery service, which reaches the Nutanix integration.
 */
class NutanixBackupRunJobTest {

    @Test
    void backsUpTwoVmsOfAnEmulatedNutanixServerIntoARepository() throws Exception {
        long run = System.currentTimeMillis();
        HttpClient session = RunningProduct.admin();
        String repoId = RunningProduct.createLocalRepository(session, "Emulated AHV", "/tmp/nutanix-backup-" + run);
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<NutanixDiscoveryItem> made = new ArrayList<>();
        List<String> vmVids = new ArrayList<>();
        List<Object> left = new ArrayList<>();
        long jobId = -1;
        try {
            BackupJobRun.runAs(() -> {
                NutanixDiscoveryItem di = gr.save(new NutanixDiscoveryItem().setType(NutanixDiscoveryItem.TYPE.CLUSTER).setName("Emulated AHV")
                    .setHost("ahv.emulated").setPort(9440).setSshPort(22).setUsername("admin").setPassword("secret").setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmToProceed(false).setConfirmed(true)
                    .setHostBelongsToClusterAlarmShowed(false).applyEditChanges());
                made.add(di);
                context.getBean(NutanixDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                // the node refreshes, as a backup run does for a VM on it
                NutanixHost node = context.getBean(HostService.class).getByDiscoveryItem(di).getFirst();
                assertEquals(Hierarchical.CONDITION.NORMAL, context.getBean(HypervisorDiscoveryService.class).refresh(node).getCondition());
                gr.read(() -> {
                    for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                        if (di.getId().equals(vm.getCluster().getDiscoveryItem().getId())) {
                            vmVids.add(InventoryTypeService.toVid(vm));
                        }
                    }
                });
            });
            assertEquals(2, vmVids.size());
            jobId = BackupJobRun.saveAndRun(ApiConstants.HvType.NUTANIX, "Nutanix backup " + run, repoId, vmVids);
            assertEquals(List.of("SUCCEEDED", "SUCCEEDED", repoId + ":1", repoId + ":1"), BackupJobRun.outcome(jobId));
        } finally {
            if (jobId >= 0) {
                BackupJobRun.remove(jobId);
            }
            BackupJobRun.runAs(() -> {
                for (NutanixDiscoveryItem di : made) {
                    context.getBean(HypervisorDiscoveryService.class).remove(new RemoveDiscoveryItemRequest()
                        .setDiscoveryItem(gr.get(NutanixDiscoveryItem.class, di.getId())));
                    left.add(gr.get(NutanixDiscoveryItem.class, di.getId()));
                    vmVids.forEach(vid -> left.add(InventoryUtils.get(gr, vid)));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
        }
        assertEquals(Arrays.asList(null, null, null), left);
    }
}
