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

import java.util.List;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The steps of one replica of a Hyper-V failover: the replica is checked and locked, recovered from
 * its recovery point through the Hyper-V plugin, the source VM powered off, the replica powered as
 * the action says and marked as failed over. A test replicates the last changes of the source VM
 * into the replica instead and leaves the source VM alone; a planned failover replicates them
 * around the power-off of the source VM and recovers the replica to the recovery point so made.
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
    JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
    if (je.isTestSiteRecovery() || je.isPlannedFailover()) {
      // A test leaves the source VM alone: the last changes of the source VM are replicated into
      // the replica, which is then powered as the action says.
      ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervSelectAndLockTransporters");
      ActionItemRun replicationDataCopy = create("SiteRecoveryHypervFailoverReplicationDataCopy");
      List<SupportsMainSiteRecoveryActionItemRun> main = CollectionUtils.arlm(
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectSelectDifferentialMode"),
        (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
        (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"));
      List<SupportsPostSiteRecoveryActionItemRun> post = CollectionUtils.arlm(
        (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
        (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy);
      if (je.isTestSiteRecovery()) {
        main.add((SupportsMainSiteRecoveryActionItemRun) replicationDataCopy);
      } else {
        // A planned failover replicates the last changes while the source VM runs and once more
        // after it is powered off, then recovers the replica to the recovery point so made.
        ActionItemRun prepareSourceVm = create("SiteRecoveryHypervPrepareSourceVm");
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryHypervFailoverRecoveryVmDataCopy");
        main.addAll(CollectionUtils.arl(
          (SupportsMainSiteRecoveryActionItemRun) prepareSourceVm,
          (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
          (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
          (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
          (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject")));
        post.add((SupportsPostSiteRecoveryActionItemRun) prepareSourceVm);
        post.add((SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy);
      }
      main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"));
      main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"));
      return new GetSiteRecoveryActionItemActionsResponse(main, post);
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
