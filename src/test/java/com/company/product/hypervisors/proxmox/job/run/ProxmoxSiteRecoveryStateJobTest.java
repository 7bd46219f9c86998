package com.company.product.hypervisors.proxmox.job.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;

/**
 * The last item action of a Proxmox failback on the emulated server, begun behind the licence check (the facade that adds a Proxmox server
 * is licensed): the discovery service below it adds the server, and the action is taken from the product's context as the failback strategy
 * takes it.
 */
class ProxmoxSiteRecoveryStateJobTest {

    /** A test failback leaves the failover state alone; a failback ends it on the failed-over VM only, not on the original VM. */
    @Test
    void aFailbackEndsTheFailoverStateOfTheFailedOverVmAndATestFailbackLeavesIt() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        List<Object> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            ProxmoxDiscoveryItem di = discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE SR").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                .setHost("pve-sr.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22));
            try {
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                List<String> vids = new ArrayList<>();
                gr.write(() -> {
                    for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                        if (vm.getName().startsWith("emu-vm-") && di.getId().equals(vm.getHost().getDiscoveryItem().getId())) {
                            vids.add(InventoryTypeService.toVid(vm));
                        }
                    }
                    VirtualMachine failedOver = InventoryUtils.getExisting(gr, vids.get(0));
                    failedOver.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
                    gr.save(failedOver);
                });
                JobObject actionObject = (JobObject) new JobObject().setSourceVid(vids.get(0)).setTargetVid(vids.get(1));
                Object originalState = ((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(1))).getReplicationState();
                for (boolean testMode : new boolean[] {true, false}) {
                    SupportsMainSiteRecoveryActionItemRun action = (SupportsMainSiteRecoveryActionItemRun) context.getBean("SiteRecoverySetNormalReplicationState");
                    seen.add(action.run(new RunSiteRecoveryActionItemRequest().setSiteRecoveryObject(actionObject).setTestMode(testMode)).getResult());
                    seen.add(((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(0))).getReplicationState());
                }
                seen.add(((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(1))).getReplicationState() == originalState);
            } finally {
                discovery.rollback(di);
            }
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(ACTION_RESULT.SKIPPED, VirtualMachine.REPLICATION_STATE.FAILOVER, ACTION_RESULT.OK, VirtualMachine.REPLICATION_STATE.NORMAL, true), seen);
    }
}
