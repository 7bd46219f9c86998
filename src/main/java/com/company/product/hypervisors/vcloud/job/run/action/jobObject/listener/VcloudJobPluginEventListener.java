package com.company.product.hypervisors.vcloud.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobPluginEventListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Listens to the events the vCloud plugin sends while it copies the data of a job object.
 * Captures the job context once at construction and reports the same values with every event.
 */
public class VcloudJobPluginEventListener extends AbstractJobPluginEventListener {

    public VcloudJobPluginEventListener(EventConstants.SOURCE defaultSource,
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
        super(CommonConstants.HvType.VCLOUD, defaultSource, activity, integrationLocator, alerter, accountInfo, job, jobExecution,
                sourceObject, sourceTransporter, targetTransporter, targetName, sourceStorageVid, targetStorageVid);
    }
}
