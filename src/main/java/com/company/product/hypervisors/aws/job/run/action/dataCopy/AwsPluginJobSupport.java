package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.util.logging.Alerter;

/**
 * What the AWS recovery and replication services share when they build plugin jobs.
 */
final class AwsPluginJobSupport {

    private AwsPluginJobSupport() {
    }

    /**
     * The account and region that the region belongs to, as the plugin signs in with them.
     */
    static AwsAccountInfo toAccountInfo(Region region) {
        AwsDiscoveryItem di = region.getDiscoveryItem();
        return new AwsAccountInfo(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
    }

    /**
     * The listener that turns the plugin's events into job events; null when no AWS event
     * integration is registered, so the plugin reports no events.
     */
    static PluginEventListener createEventListener(IntegrationLocatorService integrationLocatorService, Alerter alerter,
            AccountInfo accountInfo, EventConstants.ACTIVITY activity, Job job, JobExecution jobExecution, SourceObject sourceObject,
            String targetName) {
        if (integrationLocatorService.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.AWS) == null) {
            return null;
        }
        return new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, sourceObject, null, null, targetName, null, null);
    }
}
