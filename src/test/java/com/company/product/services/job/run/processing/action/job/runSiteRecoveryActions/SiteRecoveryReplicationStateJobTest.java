package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;

/**
 * The last item action of a failback, taken from the product's context as the failback strategies take it, on two VMs of the emulated
 * vCenter: the failed-over VM and the original VM of the item.
 */
class SiteRecoveryReplicationStateJobTest {

    /** A test failback leaves the failover state alone; a failback ends it on the failed-over VM only, not on the original VM. */
    @Test
    void aFailbackEndsTheFailoverStateOfTheFailedOverVmAndATestFailbackLeavesIt() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        GenericResolver gr = EmulatedVcenter.bean(GenericResolver.class);
        List<String> vids = new ArrayList<>();
        List<REPLICATION_STATE> before = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        EmulatedVcenter.bean(RunAsService.class).runAs(() -> {
            gr.read(() -> {
                for (VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class).subList(0, 2)) {
                    vids.add(InventoryTypeService.toVid(vm));
                    before.add(vm.getReplicationState());
                }
            });
            setState(gr, vids.get(0), REPLICATION_STATE.FAILOVER);
            try {
                JobObject actionObject = (JobObject) new JobObject().setSourceVid(vids.get(0)).setTargetVid(vids.get(1));
                for (boolean testMode : new boolean[] {true, false}) {
                    SupportsMainSiteRecoveryActionItemRun action = (SupportsMainSiteRecoveryActionItemRun) EmulatedVcenter.bean("SiteRecoverySetNormalReplicationState");
                    seen.add(action.run(new RunSiteRecoveryActionItemRequest().setSiteRecoveryObject(actionObject).setTestMode(testMode)).getResult());
                    seen.add(((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(0))).getReplicationState());
                }
                seen.add(((VirtualMachine) InventoryUtils.getExisting(gr, vids.get(1))).getReplicationState());
            } finally {
                setState(gr, vids.get(0), before.get(0));
            }
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(ACTION_RESULT.SKIPPED, REPLICATION_STATE.FAILOVER, ACTION_RESULT.OK, REPLICATION_STATE.NORMAL, before.get(1)), seen);
    }

    private static void setState(GenericResolver gr, String vid, REPLICATION_STATE state) throws Exception {
        gr.write(() -> {
            VirtualMachine vm = InventoryUtils.getExisting(gr, vid);
            vm.setReplicationState(state);
            gr.save(vm);
        });
    }
}
