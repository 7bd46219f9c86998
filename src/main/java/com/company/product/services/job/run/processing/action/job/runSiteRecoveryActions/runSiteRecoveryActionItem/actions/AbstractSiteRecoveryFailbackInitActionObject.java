package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * First item action of a failback to the original location: fills the action object with the
 * target of the failback. When the replica still belongs to a replication job, the target comes
 * from that job's object; otherwise from the original location recorded on the replica. A
 * failback to a new location keeps the target the user set.
 */
public abstract class AbstractSiteRecoveryFailbackInitActionObject extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(request.getSiteRecoveryActionWithDetails())) {
                JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
                if (replicationJobObject != null) {
                    collectInformationFromReplicationJob(request, replicationJobObject);
                } else {
                    collectInformationFromOriginalInfo(request);
                }
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Sets the failback target from the original location recorded on the replica VM.
     */
    public abstract void collectInformationFromOriginalInfo(RunSiteRecoveryActionItemRequest request) throws Exception;

    /**
     * Sets the failback target from the replication job object the replica comes from.
     */
    public abstract void collectInformationFromReplicationJob(RunSiteRecoveryActionItemRequest request, JobObject replicationJobObject)
            throws Exception;
}
