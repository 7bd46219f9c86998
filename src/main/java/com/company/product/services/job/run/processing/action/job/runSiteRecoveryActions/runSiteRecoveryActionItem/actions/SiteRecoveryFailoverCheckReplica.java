package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover from a recovery point: goes on only when the source of the action object is a replica VM
 * of the inventory that is not failed over itself, since the failover recovers a VM from its
 * recovery points.
 */
@Component("SiteRecoveryFailoverCheckReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplica extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            Object item = InventoryUtils.get(gr, actionObject.getSourceVid());
            String reason;
            if (!(item instanceof VirtualMachine replicaVm)) {
                reason = Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist");
            } else if (!replicaVm.isReplica()) {
                reason = Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replica.not.replica", replicaVm.getName());
            } else if (replicaVm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                reason = Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state", replicaVm.getName());
            } else {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            alerter.error(reason);
            return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(false);
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
