/*
 * Runs the failover step that creates a recovery VM on Proxmox for one site recovery object. run
 * builds a recovery plugin request inside a gr read closure, sends a single data copy call, and
 * analyses the target object after success or a stop. Unlike the failback action, it sends no
 * second call, keeps no run count, and takes its start time from the job start rather than the
 * current time.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.dataCopy.ProxmoxRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopyProxmox {

	@Autowired
	private ProxmoxRecoveryVmService proxmoxRecoveryVmService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			Job job = context.getJob();
			// actionObject and jobExecution are final locals so the closure below can read them.
			// The action object is reattached to the current session first.
			final SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
			final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

			SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
			// The start time comes from the job's run statistics, not from when this step begins.
			DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
			JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
					SourceObject replicationJobObject = gr.reattach(request.getActionItemContext().getReplicationJobObject());

					// A planned failover passes a null savepoint; any other failover uses the
					// savepoint recorded on the action object.
					String savePointVid = request.isPlannedFailover() ? null : actionObject.getSavepointVid();

					final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
					// The target name is built from the job type, the naming type, the source VM's
					// name and the object's own target name.
					String targetVmName = jobOperationUtilityService
							.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), sourceItem.getName(),
									actionObject.getTargetName());

					VirtualMachine replicationSourceItem = null;
					// A replication source item is looked up only when network mapping mode is
					// ALWAYS, the replication job object exists, and its source vid is a VM. In
					// every other case null is passed to preparePluginCall.
					if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
						if (replicationJobObject != null && InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
							replicationSourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
						}
					}
					SiteRecoveryActionItemProgressListener progressListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService,
							sourceItem.getName(), targetVmName, accountInfo, request.getActionItemContext().getProgressListener());
					SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr,
							actionObject, accountInfo);
					SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());

					ExecuteJobRequest executeJobRequest = proxmoxRecoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime,
							jobExecution, actionObject, sourceItem, savePointVid, targetVmName, replicationSourceItem, request.isTestMode(),
							progressListener, customStateListener, stopListener);
					// A job session listener is attached to the prepared request before it is
					// returned; the failback path does not set one.
					JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);
					executeJobRequest.setJobSessionListener(jobSessionListener);
					return (T) executeJobRequest;
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);

			// Only one data copy call is made, and its response becomes the action response.
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// A failed call is not analysed here, and no savepoint UUIDs are collected into the
			// action item context.
			if (response.isSucceeded() || response.isStopped()) {
				proxmoxRecoveryVmService
						.analyzeTargetObject(runDataCopyResponse, actionObject, srcInfo, response.isStopped());
			}
			return response;
		} catch (Throwable t) {
			// Any throwable is logged and turned into a failed response marked retryable.
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}

	@Override
	public int getRunWeight() {
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}
}
