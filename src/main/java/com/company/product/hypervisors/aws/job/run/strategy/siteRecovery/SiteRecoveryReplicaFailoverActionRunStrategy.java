package com.company.product.hypervisors.aws.job.run.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * An AWS failover action runs its items only: the AWS plugin reaches the account through no
 * transporter, so there is no transporter load to manage.
 */
@Component("AwsSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.AWS_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        return new GetSiteRecoveryActionActionsResponse(
                CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
