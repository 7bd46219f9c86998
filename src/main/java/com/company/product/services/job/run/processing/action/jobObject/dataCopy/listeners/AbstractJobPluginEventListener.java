package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Captures the job context once at construction and reports the same values with every plugin
 * event.
 */
public abstract class AbstractJobPluginEventListener extends AbstractPluginEventListener {

    private final CommonConstants.HvType hvType;

    private final Job job;

    private final JobExecution jobExecution;

    private final SourceObject sourceObject;

    private final TransporterHost sourceTransporter;

    private final TransporterHost targetTransporter;

    private final EventConstants.ACTIVITY activity;

    private final String targetName;

    private final String sourceStorageVid;

    private final String targetStorageVid;

    protected AbstractJobPluginEventListener(CommonConstants.HvType hvType,
                                             EventConstants.SOURCE defaultSource,
                                             EventConstants.ACTIVITY activity,
                                             IntegrationLocatorService integrationLocator,
                                             Alerter alerter,
                                             AccountInfo accountInfo,
                                             Job job,
                                             JobExecution jobExecution,
                                             SourceObject sourceObject,
                                             TransporterHost sourceTransporter,
                                             TransporterHost targetTransporter,
                                             String targetName,
                                             String sourceStorageVid,
                                             String targetStorageVid) {
        // The parent always receives the event integration of the listener's own hypervisor type,
        // whatever hypervisor type the job carries.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(hvType),
                alerter,
                accountInfo);
        this.hvType = hvType;
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.targetName = targetName;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        // The arguments are positional and several share a type, so swapping source and target
        // transporter or storage vids still compiles.
        return new JobEventParameters(
                job,
                jobExecution,
                hvType,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                targetName,
                sourceStorageVid,
                targetStorageVid);
    }
}
