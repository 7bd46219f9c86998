/*
 * Runs the replication copy step of an AWS site recovery failback. It builds a plugin job request
 * from the failover target EC2 instance, runs it through the inherited data copy call, and turns
 * the result into an action item response. When the copy succeeded or was stopped,
 * analyzeTargetObject reads the finished job state, records the produced AMI and its savepoints in
 * the target region, and stores the AMI's vid on the action item context. closeLastPluginCall
 * reads that stored vid to set the target AMI on the last plugin job before the base class closes
 * it.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container create a new instance for each lookup, so each action
 * item run gets its own copy of this step.
 */
@Component("SiteRecoveryAwsFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopy {

	@Autowired
	private AwsDiscoveryService awsDiscoveryService;

	@Autowired
	private QuiescingService quiescingService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Autowired
	private AwsReplicationService replicationService;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			// service execution
			DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
			RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// Analysis also runs after a stop, because a stopped replication may still report an
			// AMI id. If it does not, analyzeTargetObject simply returns.
			if (response.isSucceeded() || response.isStopped()) {
				analyzeTargetObject(request, runDataCopyResponse, request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(),
						response.isStopped());
			}
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	@Override
	public int getRunWeight() {
		// Returns the same run weight and post-run weight (100 and 2) as the failover recovery
		// step in this package.
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}

	private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext, DateTime executionStartTime,
			RunSiteRecoveryActionItemRequest request) throws Exception {
		RunDataCopyRequest copyDataRequest = createDataCopyRequest(actionItemContext, context, executionStartTime, request);
		return runDataCopyCall(copyDataRequest);
	}

	/**
	 * The plugin job service is chosen by the source's hypervisor type. All entity lookups and
	 * listener setup run inside the gr.readAndReturn closure, and the prepared ExecuteJobRequest
	 * is its return value.
	 */
	private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext, final JobRunContext context,
			final DateTime executionStartTime, final RunSiteRecoveryActionItemRequest request) throws Exception {
		HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
		SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
				Job job = context.getJob();
				JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
				SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
				// The failback source is the instance that failover created, identified by the
				// failover target vid on the action item context.
				Ec2Instance sourceItem = InventoryUtils.getExisting(gr, actionItemRunContext.getFailoverTargetVid());
				// No target AMI exists yet. The replication creates it, and its id is only learned
				// afterwards from the finished job state.
				Ami targetItem = null;
				String targetName = sourceItem.getName();
				// The instance name is used as both the source and the target name in progress
				// reports.
				SiteRecoveryActionItemProgressListener progressListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService,
						sourceItem.getName(), sourceItem.getName(), accountInfo, actionItemRunContext.getProgressListener());
				SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr,
						actionObject, accountInfo);
				SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);
				// Quiescing is set up only when an agent is installed. The casts require the
				// injected QuiescingService to be a QuiescingServiceImpl; otherwise the
				// ClassCastException ends up as a retryable failure in run. The stop listener is
				// set before init is called.
				boolean agentInstalled = AgentHolder.isInstalled(actionItemRunContext.getActionState(AgentHolder.class));
				if (agentInstalled) {
					((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
					((QuiescingServiceImpl) quiescingService).init(actionItemRunContext);
				}
				// Options on the site recovery action take precedence over the job's own options
				// when they are non-null.
				JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null ? job.getJobOptions()
						: request.getSiteRecoveryActionWithDetails().getOptions();
				// The quiescing service is passed only when the agent is installed, and null
				// otherwise.
				return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution, jobOptions, actionObject, sourceItem,
						targetItem, targetName, executionStartTime, progressListener, customStateListener, stopListener,
						agentInstalled ? quiescingService : null);

			}
		});

		return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
				.setPluginJobService(pluginJobService);
	}

	/**
	 * When a plugin job exists and analyzeTargetObject stored a temporary AMI vid, the job is
	 * given that AMI's id as its target before closing. The cast assumes the last plugin job is an
	 * AwsEc2ReplicationJob. If the AMI is not found in inventory, the target is left unset. The
	 * base class close always runs.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext)
			throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		if (pluginJob != null && actionItemContext.getTemporaryAmiVid() != null) {
			Ami ami = InventoryUtils.get(gr, actionItemContext.getTemporaryAmiVid());
			if (ami != null) {
				((AwsEc2ReplicationJob) pluginJob).setTargetAmi(new Ec2AmiInfo(ami.getAmiId()));
			}
		}
		super.closeLastPluginCall(sourceObject, actionItemContext);
	}

	/**
	 * Acts only on a finished replication state. A null state or any other state type leaves
	 * nothing to record and returns without error.
	 */
	private void analyzeTargetObject(RunSiteRecoveryActionItemRequest request, RunDataCopyResponse runDataCopyResponse, SourceObject actionObject,
			SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
		if (lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) {
			AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
			// A finished job without an AMI id counts as an error unless the run was stopped. For
			// example, a stopped run with no AMI returns quietly, while a completed one throws,
			// and run reports that as a retryable failure.
			if (finishedJob.getAmiId() == null) {
				if (!wasStopped) {
					throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
				} else {
					return;
				}
			}
			// 1. create ami
			actionObject = gr.reattach(actionObject);
			try {
				final String finalTargetLuVid = actionObject.getTargetLuVid();
				Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {

					@Override
					@SuppressWarnings("unchecked")
					public <T> T execute() throws Exception {
						Region result = (Region) InventoryUtils.getExisting(gr, finalTargetLuVid);
						// load the discovery item while the session is open
						result.getDiscoveryItem().getId();
						return (T) result;
					}
				});

				// The AMI is recorded in the target region using the AMI id and the replica uuid
				// from the finished job state.
				AccountAmiRequest accountRequest = new AccountAmiRequest().setDi(targetRegion.getDiscoveryItem()).setRegionUuid(targetRegion.getUuid())
						.setAmiId(finishedJob.getAmiId()).setReplicaUuid(finishedJob.getReplicaUuid());
				AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
				Ami targetItem = accountResponse.getAmi();
				// The new AMI is registered as a volatile VM object. Its vid is saved on the
				// context so that closeLastPluginCall can later attach it to the plugin job.
				hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);
				actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));
				// 2. create savepoints
				Ec2Instance sourceInstance = InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());
				AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest().setDi(targetRegion.getDiscoveryItem())
						.setRegionId(targetRegion.getUuid()).setAmi(targetItem).setReplicaUuid(finishedJob.getReplicaUuid())
						.setInstanceType(sourceInstance.getInstanceType());
				awsDiscoveryService.accountSavepoints(savepointsRequest);
			} catch (Throwable t) {
				throw new JobRunnerException(t);
			}
		}
	}
}
