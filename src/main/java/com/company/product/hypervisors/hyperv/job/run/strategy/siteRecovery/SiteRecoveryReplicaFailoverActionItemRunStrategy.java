package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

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
 * The steps of one replica of a Hyper-V failover: the replica is checked and locked, recovered from
 * its recovery point through the Hyper-V plugin, the source VM powered off, the replica powered as
 * the action says and marked as failed over.
 */
@Component("HypervSiteRecoveryReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

  @PostConstruct
  private void init(){
    jobRunnerService.register(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context){
    // The data copy also runs in the post phase, where it closes its plugin call.
    ActionItemRun recoveryVmDataCopy = create("SiteRecoveryHypervFailoverRecoveryVmDataCopy");
    return new GetSiteRecoveryActionItemActionsResponse(
      CollectionUtils.arl(
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
        (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")
      ),
      CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy)
    );
  }
}
