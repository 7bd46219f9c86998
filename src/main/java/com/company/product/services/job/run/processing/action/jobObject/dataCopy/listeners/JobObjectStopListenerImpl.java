package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * Tells the actions and the plugin job of one job object whether they must stop: when the job
 * object's run context is stopped, or when this listener itself was stopped.
 */
public class JobObjectStopListenerImpl extends DefaultStopListener implements JobStopListener {
	private final JobObjectRunContext jobObjectRunContext;

	public JobObjectStopListenerImpl(JobObjectRunContext jobObjectRunContext) {
		this.jobObjectRunContext = jobObjectRunContext;
	}

	@Override
	public boolean isStopped() {
		return super.isStopped() || jobObjectRunContext != null && jobObjectRunContext.isStopped();
	}
}
