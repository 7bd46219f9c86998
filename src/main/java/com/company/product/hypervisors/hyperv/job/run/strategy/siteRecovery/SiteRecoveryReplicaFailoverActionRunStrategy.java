package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The action-level steps of a Hyper-V failover: its items fail over each replica to its latest (or
 * chosen) recovery point. A test or planned failover replicates the changes since the last
 * replication first; their steps are not listed here, so they are refused.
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
    if (je.isTestSiteRecovery() || je.isPlannedFailover()) {
      throw new FeatureNotSupportedException(Lang.get("hyperv.services.sr.failover.mode.not.supported"));
    }
    return new GetSiteRecoveryActionActionsResponse(
      CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
      CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
  }
}
