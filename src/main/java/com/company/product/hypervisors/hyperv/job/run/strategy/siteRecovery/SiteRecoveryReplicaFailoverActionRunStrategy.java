package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The action-level steps of a Hyper-V failover: its items fail over each replica to its latest (or
 * chosen) recovery point; a test replicates the last changes into the replica first, in isolated
 * networks. A planned failover replicates them around the power-off of the source VM, on the
 * transporters whose load is managed for it.
 */
@Component("HypervSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

  @Autowired
  private GenericResolver gr;

  @PostConstruct
  private void init(){
    jobRunnerService.registerAction(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context){
    JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
    if (je.isTestSiteRecovery()) {
      // The transporter load of the items is managed and the isolated networks of the test made
      // before the items run.
      ActionRun manageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
      ActionRun createIsolatedNetwork = create("SiteRecoveryHypervCreateIsolatedNetwork");
      return new GetSiteRecoveryActionActionsResponse(
        CollectionUtils.arl(
          (SupportsMainSiteRecoveryActionRun) manageTransporterLoad,
          (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryRefreshInaccessibleTransporter"),
          (SupportsMainSiteRecoveryActionRun) createIsolatedNetwork,
          (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
        CollectionUtils.arl(
          (SupportsPostSiteRecoveryActionRun) manageTransporterLoad,
          (SupportsPostSiteRecoveryActionRun) createIsolatedNetwork));
    }
    if (je.isPlannedFailover()) {
      // The items replicate on transporters, whose load is managed before they run.
      ActionRun manageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
      return new GetSiteRecoveryActionActionsResponse(
        CollectionUtils.arl(
          (SupportsMainSiteRecoveryActionRun) manageTransporterLoad,
          (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryRefreshInaccessibleTransporter"),
          (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
        CollectionUtils.arl((SupportsPostSiteRecoveryActionRun) manageTransporterLoad));
    }
    return new GetSiteRecoveryActionActionsResponse(
      CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
      CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
  }
}
