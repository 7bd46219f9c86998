package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The action-level steps of a VMware failover. A failover recovers each replica from its latest (or
 * chosen) recovery point; a test or planned failover first copies the changes since the last
 * replication, so the transporter load is managed and the transporters of the replications
 * detected, and a test failover runs in a network isolated on the target hosts, removed again after
 * the run.
 */
@Component("VmwareSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.VMWARE_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
        ActionRun runSiteRecoveryActionItems = create("RunSiteRecoveryActionItems");
        if (!je.isTestSiteRecovery() && !je.isPlannedFailover()) {
            return new GetSiteRecoveryActionActionsResponse(
                    CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
        }
        // Built once, so the post list holds the instances that ran in the main list.
        ActionRun failoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        List<SupportsMainSiteRecoveryActionRun> main = CollectionUtils.arlm(
                (SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
                (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryRefreshInaccessibleTransporter"),
                (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryVmwareFailoverDetectTransporterAvailability"));
        List<SupportsPostSiteRecoveryActionRun> post = CollectionUtils.arlm((SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad);
        if (je.isTestSiteRecovery()) {
            ActionRun createIsolatedNetwork = create("SiteRecoveryVmwareCreateIsolatedNetwork");
            main.add((SupportsMainSiteRecoveryActionRun) createIsolatedNetwork);
            post.add((SupportsPostSiteRecoveryActionRun) createIsolatedNetwork);
        }
        main.add((SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems);
        return new GetSiteRecoveryActionActionsResponse(main, post);
    }
}
