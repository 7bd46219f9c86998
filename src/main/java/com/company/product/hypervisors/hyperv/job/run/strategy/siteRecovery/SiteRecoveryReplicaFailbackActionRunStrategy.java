package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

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

import org.springframework.stereotype.Component;

/**
 * The action-level steps of a Hyper-V failback: the transporter load of its items is managed and
 * inaccessible transporters refreshed before the items run.
 */
@Component("HypervSiteRecoveryReplicaFailbackActionRunStrategy")
public class SiteRecoveryReplicaFailbackActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.registerAction(SiteRecoveryAction.TYPE.HYPERV_FAILBACK, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context){
    ActionRun manageTransporterLoad = create("SiteRecoveryManageFailbackTransporterLoad");
    return new GetSiteRecoveryActionActionsResponse(
      CollectionUtils.arl(
        (SupportsMainSiteRecoveryActionRun) manageTransporterLoad,
        (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryRefreshInaccessibleTransporter"),
        (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")
      ),
      CollectionUtils.arl((SupportsPostSiteRecoveryActionRun) manageTransporterLoad)
    );
  }
}
