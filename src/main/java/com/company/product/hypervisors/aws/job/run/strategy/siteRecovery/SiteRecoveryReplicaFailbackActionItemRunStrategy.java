package com.company.product.hypervisors.aws.job.run.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The steps of one failed-over replica AMI of an AWS failback: the instance that the failover
 * launched (the target of the item), powered off if the action says so, is replicated into a new
 * AMI in the target region of the item, an instance is launched from that AMI and powered as the
 * action says, and the replica AMI returns to the normal replication state.
 */
@Component("SiteRecoveryAwsReplicaFailbackActionItemRunStrategy")
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(SiteRecoveryAction.TYPE.AWS_FAILBACK, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        // Both run in the post phase too, on the instances of the main phase.
        ActionItemRun replicationDataCopy = create("SiteRecoveryAwsFailbackReplicationDataCopy");
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryAwsFailbackRecoveryVmDataCopy");
        return new GetSiteRecoveryActionItemActionsResponse(
                CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsFailbackCheckStatus"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
                        (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                        (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState")),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) replicationDataCopy,
                        (SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy));
    }
}
