/*
 * Runs one failback replication data copy for a Proxmox site recovery action item, and records any
 * replica savepoints it produced in the action item context. The run method builds a plugin job
 * request, executes it through runDataCopyCall, and may rebuild and execute it a second time after
 * certain detected errors. The request is assembled from state stored earlier on the job run
 * context and the action item context: the plugin holder, the transporter selection and the
 * differential mode. A per-instance run counter feeds into how many disks each attempt processes,
 * so it matters that each action item keeps its own bean instance.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.dataCopy.ProxmoxReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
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
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyProxmox {

	/**
	 * Prepares the plugin call, names the failback target, finds created savepoints and adjusts
	 * the last plugin job before it is closed.
	 */
	@Autowired
	private ProxmoxReplicationService replicationService;

	/**
	 * Counts calls to run on this instance. It is raised in the finally block, so failed and
	 * thrown attempts count too. Prototype scope gives each bean lookup a fresh counter starting
	 * at zero.
	 */
	private int runCount = 0;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
			RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// Savepoints are collected on success, on stop, or whenever the response shows that a
			// replica savepoint was created, even if the copy failed.
			if (response.isSucceeded() || response.isStopped() || ProxmoxReplicationService.createdReplicaSavepoint(runDataCopyResponse)) {
				String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
						request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(), response.isStopped());
				// A null result leaves the stored list unchanged. Otherwise the first list found
				// is set, and later lists are appended to it.
				if (savepointUuidList != null) {
					if (request.getActionItemContext().getTemporarySavePointUuids() == null) {
						request.getActionItemContext().setTemporarySavePointUuids(savepointUuidList);
					} else {
						request.getActionItemContext().addTemporarySavePointUuids(savepointUuidList);
					}
				}
			}
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		} finally {
			runCount++;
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

	private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext,
			DateTime executionStartTime, RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
		// The last failure reason is read here so that a previous generic transporter error can
		// change the disk count chosen in createDataCopyRequest.
		RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime,
				getLastFailureReason(actionItemContext), runActionItemRequest);
		RunDataCopyResponse response = runDataCopyCall(request);
		// A hypervisor differential error blocks further retries and is never followed by the
		// second attempt below.
		if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
			prohibitRetryOnDifferentialError(actionItemContext, response);
		} else {
			SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
			// Short-circuit order means the disk-mapping check runs only when no VM savepoint
			// corruption was detected. Either detection triggers exactly one rebuilt request and a
			// second call, and its response replaces the first. No further attempt is made here.
			if (savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response) ||
					dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
				// The request is rebuilt, not reused, so that the failure reason is re-read from
				// the action item context.
				request = createDataCopyRequest(actionItemContext, context, executionStartTime,
						getLastFailureReason(actionItemContext), runActionItemRequest);
				response = runDataCopyCall(request);
			}
		}
		return response;
	}

	private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext, final JobRunContext context,
			final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, RunSiteRecoveryActionItemRequest request) throws Exception {
		HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
		SelectAndLockTransportersResponse detectionResponse = actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
		GetDifferentialModeResponse differentialModeResponse = actionItemContext.getActionState(GetDifferentialModeResponse.class);
		SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

		// The disk count depends on three inputs: whether the last plugin failure was a generic
		// transporter error, the load allocated to the selected transporters, and how many runs
		// this instance has already made.
		int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(), runCount);

		final Job job = context.getJob();
		final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
		// The plugin job request is built inside the closure passed to gr.readAndReturn. The
		// source object is reattached there before its source and target VMs are looked up.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
				SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());
				// The source VM is fetched with getExisting, while the target VM is fetched with a
				// plain get. Both are passed to getFailbackName to derive the name of the failback
				// target.
				final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				final VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
				JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
				// App-aware processing needs both a job mode other than NONE and the source
				// object's own flag. For example, mode VSS_IGNORE_ERRORS with the flag on makes
				// both booleans true, while mode NONE makes both false whatever the flag is.
				boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && sourceObject.getAppAwareEnabled();
				boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
				String targetName = replicationService.getFailbackName(sourceItem, targetItem);
				SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService,
						sourceItem.getName(), targetName, accountInfo, request.getActionItemContext().getProgressListener());
				SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr,
						sourceObject, accountInfo);
				SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

				// use the action's own options when set, otherwise the job's options
				JobOptions jobOptions =
						request.getSiteRecoveryActionWithDetails().getOptions() == null ? job.getJobOptions() :
								request.getSiteRecoveryActionWithDetails().getOptions();
				// The plugin call is prepared as a REPLICATION activity. Source and target
				// transporters come from the stored selection, and the differential tracking mode,
				// fallback action and reset flag come from the stored differential mode response.
				// Test mode and skip-swap come from the request and the action item context.
				return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job, jobExecution,
						jobOptions, null, sourceObject, sourceItem, targetName, detectionResponse.getSourceTransporter(),
						detectionResponse.getTargetTransporter(), disksToProcess, request.isTestMode(), actionItemContext.isSkipSwap(), false,
						differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(),
						differentialModeResponse.isResetHypervisorBeforeRun(), processListener, customStateListener, stopListener, null,
						useAppAware,
						appAwareIgnoreErrors,
						getProxmoxApiBehavior(),
						true);
			}
		});

		// The request pairs the prepared plugin job with the plugin job service matching the
		// source hypervisor type.
		return new RunDataCopyRequest().setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
	}
	/**
	 * The target is applied to the last plugin job before the parent class closes that call, so
	 * the close step sees the updated job.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext)
			throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		replicationService.applyTargetToLastPluginJobPublic(pluginJob, sourceObject);
		super.closeLastPluginCall(sourceObject, actionItemContext);
	}
}
