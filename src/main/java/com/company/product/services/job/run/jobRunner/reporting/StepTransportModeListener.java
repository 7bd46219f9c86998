package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Set;

/**
 * Records on one execution step the transport modes its data copy uses at the source and at the
 * target side.
 */
public class StepTransportModeListener {
	private final JobExecutionStep jobExecutionStep;
	private final JobExecutionStepService jobExecutionStepService;

	public StepTransportModeListener(JobExecutionStep jobExecutionStep, JobExecutionStepService jobExecutionStepService) {
		this.jobExecutionStep = jobExecutionStep;
		this.jobExecutionStepService = jobExecutionStepService;
	}

	public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
		jobExecutionStepService.reportTransportModes(jobExecutionStep.getId(), transportModes, isSource);
	}
}
