package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobEventParameters;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Captures the job context of a physical job once at construction and reports the same values with
 * every plugin event. A physical machine has no target name of its own.
 */
public class PhysicalJobPluginEventListener extends AbstractPluginEventListener {

    private final Job job;

    private final JobExecution jobExecution;

    private final SourceObject sourceObject;

    private final TransporterHost sourceTransporter;

    private final TransporterHost targetTransporter;

    private final EventConstants.ACTIVITY activity;

    private final String sourceStorageVid;

    private final String targetStorageVid;

    public PhysicalJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                          EventConstants.ACTIVITY activity,
                                          IntegrationLocatorService integrationLocator,
                                          Alerter alerter,
                                          AccountInfo accountInfo,
                                          Job job,
                                          JobExecution jobExecution,
                                          SourceObject sourceObject,
                                          @N TransporterHost sourceTransporter,
                                          @N TransporterHost targetTransporter,
                                          @N String sourceStorageVid,
                                          @N String targetStorageVid) {
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.PHYSICAL),
                alerter,
                accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new JobEventParameters(
                job,
                jobExecution,
                CommonConstants.HvType.PHYSICAL,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                null,
                sourceStorageVid,
                targetStorageVid);
    }
}
