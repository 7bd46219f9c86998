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

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The steps of one replica of a Hyper-V failback: the failed-over replica is checked and locked,
 * the transporters selected and the replica replicated back through the Hyper-V plugin, once while
 * it runs and, unless the run is a test, once more after it is powered off; the target VM is then
 * powered as the action says and the replica returns to the normal replication state.
 */
@Component("HypervSiteRecoveryReplicaFailbackActionItemRunStrategy")
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

  @Autowired
  private GenericResolver gr;

  @PostConstruct
  private void init(){
    jobRunnerService.register(SiteRecoveryAction.TYPE.HYPERV_FAILBACK, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
  }

  @Override
  public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context){
    // Both run in the post phase too, on the instances of the main phase.
    ActionItemRun failbackDataCopy = create("SiteRecoveryHypervFailbackReplicationDataCopy");
    ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervActionObjectSelectAndLockTransporters");
    boolean test = gr.get(JobExecution.class, context.getJobExecutionId()).isTestSiteRecovery();
    List<SupportsMainSiteRecoveryActionItemRun> main = CollectionUtils.arlm(
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCheckStatus"),
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectSelectDifferentialMode"),
      (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
      (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
      (SupportsMainSiteRecoveryActionItemRun) failbackDataCopy);
    if (!test) {
      main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffReplicaVm"));
      // second copy pass after the replica is powered off
      main.add((SupportsMainSiteRecoveryActionItemRun) failbackDataCopy);
    }
    main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"));
    main.add((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState"));
    return new GetSiteRecoveryActionItemActionsResponse(main,
      CollectionUtils.arl(
        (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
        (SupportsPostSiteRecoveryActionItemRun) failbackDataCopy
      )
    );
  }
}
