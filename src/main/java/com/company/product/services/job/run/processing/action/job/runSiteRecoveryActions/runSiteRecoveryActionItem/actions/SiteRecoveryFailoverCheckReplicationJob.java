package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Test or planned failover: goes on only when the replica of the action object belongs to a
 * replication job that replicates it from a VM of the inventory, since the failover replicates the
 * last changes of that VM before it recovers the replica.
 */
@Component("SiteRecoveryFailoverCheckReplicationJob")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
            String reason;
            if (replicationJobObject == null) {
                reason = Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.job.not.found",
                        request.getSiteRecoveryObject().getName());
            } else if (!InventoryTypeService.isVm(replicationJobObject.getSourceVid())
                    || InventoryUtils.get(gr, replicationJobObject.getSourceVid()) == null) {
                reason = Lang.get("services.jobrunner.job.action.site.recovery.action.failed.vm.not.exist.in.database", replicationJobObject.getName());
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
