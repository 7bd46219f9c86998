package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobPluginEventListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Captures the job context of a physical job once at construction and reports the same values with
 * every plugin event. A physical machine has no target name of its own.
 */
public class PhysicalJobPluginEventListener extends AbstractJobPluginEventListener {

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
        super(CommonConstants.HvType.PHYSICAL, defaultSource, activity, integrationLocator, alerter, accountInfo, job, jobExecution,
                sourceObject, sourceTransporter, targetTransporter, null, sourceStorageVid, targetStorageVid);
    }
}
