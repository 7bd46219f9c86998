package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the events that a plugin reports during a job run refer to: the job, its execution, the
 * job object being processed, the transporters on both sides and the storages involved.
 */
@Getter
@AllArgsConstructor
public class JobEventParameters implements EventParameters {
	private final Job job;
	private final JobExecution jobExecution;
	private final CommonConstants.HvType hvType;
	private final SourceObject sourceObject;
	private final TransporterHost sourceTransporter;
	private final TransporterHost targetTransporter;
	private final EventConstants.ACTIVITY jobActivity;
	private final String targetName;
	private final String sourceStorageVid;
	private final String targetStorageVid;

	/**
	 * The target name given at construction, or the current name of the job object's target when
	 * none was given.
	 */
	@Override
	public String getResolvedTargetName() {
		return targetName != null ? targetName : getTargetCurrentName();
	}
}
