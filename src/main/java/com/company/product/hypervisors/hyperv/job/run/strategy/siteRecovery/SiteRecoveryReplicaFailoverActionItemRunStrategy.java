package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The steps of one replica of a Hyper-V failover: the replica is checked and locked, recovered from
 * its recovery point through the Hyper-V plugin, the source VM powered off, the replica powered as
 * the action says and marked as failed over. A test replicates the last changes of the source VM
 * into the replica instead and leaves the source VM alone.
 */
@Component("HypervSiteRecoveryReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

  @Autowired
  private GenericResolver gr;

  @PostConstruct
  private void init(){
    jobRunnerService.register(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context){
    if (gr.get(JobExecution.class, context.getJobExecutionId()).isTestSiteRecovery()) {
      // A test leaves the source VM alone: the last changes of the source VM are replicated into
      // the replica, which is then powered as the action says.
      ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervSelectAndLockTransporters");
      ActionItemRun replicationDataCopy = create("SiteRecoveryHypervFailoverReplicationDataCopy");
      return new GetSiteRecoveryActionItemActionsResponse(
        CollectionUtils.arl(
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectSelectDifferentialMode"),
          (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
          (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")
        ),
        CollectionUtils.arl(
          (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
          (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy
        )
      );
    }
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
