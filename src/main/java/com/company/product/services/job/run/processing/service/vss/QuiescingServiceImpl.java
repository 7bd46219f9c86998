package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Quiescing service handed to a plugin job when the agent is installed in the source machine. It
 * carries the agent address that an earlier action stored as {@link AgentHolder} in the run context,
 * and the stop listener of the run so that the plugin can give up quiescing once the run is stopped.
 * <p>
 * Prototype scope gives each data copy its own instance, since both values belong to one run.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class QuiescingServiceImpl implements QuiescingService {

	private JobStopListener jobStopListener;

	private HostInfo agentHostInfo;

	public void setJobStopListener(JobStopListener jobStopListener) {
		this.jobStopListener = jobStopListener;
	}

	/**
	 * Takes the agent address from the job object's run context. With no installed agent the
	 * service is left without address and {@link #isAgentAvailable()} is false.
	 */
	public void init(JobObjectRunContext context) {
		init(context.getActionState(AgentHolder.class));
	}

	/**
	 * Takes the agent address from the site recovery action item's context.
	 */
	public void init(RunSiteRecoveryActionItemContext context) {
		init(context.getActionState(AgentHolder.class));
	}

	private void init(AgentHolder agentHolder) {
		this.agentHostInfo = AgentHolder.isInstalled(agentHolder) ? agentHolder.getHostInfo() : null;
	}

	/**
	 * @return The address of the agent installed in the source machine, or null when there is none.
	 */
	public HostInfo getAgentHostInfo() {
		return agentHostInfo;
	}

	public boolean isAgentAvailable() {
		return agentHostInfo != null;
	}

	/**
	 * True once the run this service was set up for is stopped. Without a stop listener the run is
	 * never seen as stopped.
	 */
	public boolean isStopped() {
		return jobStopListener != null && jobStopListener.isStopped();
	}
}
