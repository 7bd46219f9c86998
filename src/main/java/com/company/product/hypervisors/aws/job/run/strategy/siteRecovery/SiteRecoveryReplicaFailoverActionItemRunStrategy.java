package com.company.product.hypervisors.aws.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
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

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The steps of one replica AMI of an AWS failover: an instance is launched from the AMI (from the
 * recovery point chosen on the item), powered as the action says, and the AMI is marked failed over.
 * A planned failover first replicates the source instance into the AMI once more, before and after
 * powering it off, and launches from the newest recovery point; a test run leaves the source alone.
 */
@Component("SiteRecoveryAwsReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        jobRunnerService.register(SiteRecoveryAction.TYPE.AWS_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryAwsFailoverRecoveryVmDataCopy");
        JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
        if (je.isPlannedFailover() && !je.isTestSiteRecovery()) {
            ActionItemRun replicationDataCopy = create("SiteRecoveryAwsFailoverReplicationDataCopy");
            return new GetSiteRecoveryActionItemActionsResponse(
                    CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsFailoverCheckStatus"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                            (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                            // second copy pass after the source instance is powered off
                            (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject"),
                            (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsFailoverSetReplicaState")),
                    CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) replicationDataCopy,
                            (SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy));
        }
        List<SupportsMainSiteRecoveryActionItemRun> main = CollectionUtils.arlm(
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsFailoverCheckStatus"),
                (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy);
        if (!je.isTestSiteRecovery()) {
            main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"));
        }
        main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"));
        main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsFailoverSetReplicaState"));
        return new GetSiteRecoveryActionItemActionsResponse(main,
                CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy));
    }
}
