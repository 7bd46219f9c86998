package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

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
 * The steps of one replica of a VMware failover. A failover checks and locks the replica, recovers it
 * from its recovery point through the VMware plugin, powers the source VM off, powers the replica as
 * the action says and marks it as failed over. A test or planned failover first replicates the last
 * changes into the replica from a snapshot of it (a planned one again after the source VM is powered
 * off) and leaves the source VM alone in a test.
 */
@Component("VmwareSiteRecoveryReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        jobRunnerService.register(SiteRecoveryAction.TYPE.VMWARE_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
        if (je.isTestSiteRecovery() || je.isPlannedFailover()) {
            // Both run in the post phase too, where they release the transporters and close the plugin call.
            ActionItemRun selectAndLockTransporters = create("SiteRecoveryVmwareSelectAndLockTransporters");
            ActionItemRun replicationDataCopy = create("SiteRecoveryVmwareFailoverReplicationDataCopy");
            List<SupportsMainSiteRecoveryActionItemRun> main = CollectionUtils.arlm(
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareSelectDifferentialMode"),
                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCreateSnapshotFromReplica"),
                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy);
            if (!je.isTestSiteRecovery()) {
                main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"));
                main.add((SupportsMainSiteRecoveryActionItemRun) replicationDataCopy);
                main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject"));
            }
            main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"));
            main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"));
            return new GetSiteRecoveryActionItemActionsResponse(main, CollectionUtils.arl(
                    (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                    (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy));
        }
        // The data copy also runs in the post phase, where it closes its plugin call.
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryVmwareFailoverRecoveryVmDataCopy");
        return new GetSiteRecoveryActionItemActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                        (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy));
    }
}
