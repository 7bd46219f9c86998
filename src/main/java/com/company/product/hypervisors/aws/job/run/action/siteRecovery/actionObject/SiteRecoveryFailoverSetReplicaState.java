package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the replica AMI of the action object failed over: an AWS failover launches a new instance
 * from it, and it is the AMI that a failback later starts from. A test run marks nothing.
 */
@Component("SiteRecoveryAwsFailoverSetReplicaState")
@Scope("prototype")
public class SiteRecoveryFailoverSetReplicaState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        if (request.isTestMode()) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        try {
            gr.write(() -> {
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                VirtualMachine replica = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
                replica.setReplicationState(VirtualMachine.REPLICATION_STATE.FAILOVER);
                gr.save(replica);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
