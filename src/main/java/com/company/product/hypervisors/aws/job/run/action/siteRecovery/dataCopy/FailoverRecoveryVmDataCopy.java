/*
 * Runs the recover-VM step of an AWS site recovery failover. It chooses the source AMI and
 * savepoint, depending on whether the failover is planned, and resolves the target name, instance
 * type and key pair name. It then has recoveryVmService prepare the plugin request and runs that
 * request through the inherited data copy call. After a successful or stopped run, the resulting
 * EC2 instance is analyzed and registered as a volatile object. Errors become a failed response
 * whose retry flag comes from a JobActionException, or true for any other error.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy {

	@Autowired
	private AwsRecoveryVmService recoveryVmService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			// The start time is the job's start, not the start of this step as in the failback
			// replication step.
			DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();
			HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
			SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
			JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

			// The request is built inside the gr.readAndReturn closure so that all entity reads
			// and reattachments happen within it.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
					Job job = gr.reattach(context.getJob());
					JobOptions jobOptions = job.getJobOptions();
					JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
					SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
					JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
					String sourceAmiVid;
					String savePointVid;
					// A planned failover recovers from the replication job object's target vid
					// without a savepoint. Otherwise, the action object's own source vid and
					// savepoint vid are used.
					if (request.isPlannedFailover()) {
						sourceAmiVid = replicationJobObject.getTargetVid();
						savePointVid = null;
					} else {
						sourceAmiVid = actionObject.getSourceVid();
						savePointVid = actionObject.getSavepointVid();
					}
					Ami sourceItem = InventoryUtils.getExisting(gr, sourceAmiVid);

					// The target name is derived from the job type, the job's naming type, the
					// source AMI name and the action's configured target name.
					String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
							sourceItem.getName(), actionObject.getTargetName());
					String targetInstanceType = actionObject.getTargetInstanceType();
					String targetKeyPairName = null;
					// The key pair name is looked up only when a key pair vid is set. If that vid
					// no longer resolves to an inventory item, the name stays null instead of
					// raising an error.
					if (actionObject.getTargetKeyPairVid() != null) {
						Identifiable targetKeypair = InventoryUtils.get(gr, actionObject.getTargetKeyPairVid());
						targetKeyPairName = targetKeypair == null ? null : targetKeypair.getName();
					}
					SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService,
							sourceItem.getName(), targetName, accountInfo, request.getActionItemContext().getProgressListener());
					SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr,
							actionObject, accountInfo);
					// The stop listener takes the request's job run context, which is the same
					// context read at the start of run.
					SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());
					// The savepoint vid is null for a planned failover. The component mappings,
					// instance type and key pair name come straight from the action object.
					return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime, jobExecution, actionObject, sourceItem,
							savePointVid, actionObject.getComponentMappings(), targetInstanceType, targetKeyPairName, processListener,
							customStateListener, stopListener);
				}
			});
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService);
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// A stopped run is analyzed as well, so any instance it already created is still
			// registered.
			if (response.isSucceeded() || response.isStopped()) {
				// analyzeTargetObject receives the stop flag, and its result is cast to
				// Ec2Instance before being registered.
				Ec2Instance newInstance = (Ec2Instance) recoveryVmService.analyzeTargetObject(
						runDataCopyResponse, request.getSiteRecoveryObject(), srcInfo, response.isStopped());
				hypervisorDiscoveryService.createVirtualMachineVolatileObject(newInstance);
			}
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			// A JobActionException supplies its own retry decision. Any other Throwable is always
			// marked retryable.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(
					!(t instanceof JobActionException) ? true : ((JobActionException) t).isCanRetry());
		}
	}

	@Override
	public int getRunWeight() {
		// The weights (100 for the run and 2 for the post-run) match those of the failback
		// replication step.
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}
}
