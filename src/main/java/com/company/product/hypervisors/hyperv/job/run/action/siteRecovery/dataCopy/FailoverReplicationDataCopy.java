/*
 * Runs the Hyper-V replication data copy as one site recovery action item and records the
 * replicated target for the next steps. run builds a plugin request in createDataCopyRequest,
 * executes it through runInternal (which may repeat the call once), and turns the result into an
 * action item response. On success or stop it analyses the target and refreshes the last backup
 * replication savepoint. When the analysis returns savepoint uuids, it copies the target vid onto
 * the site recovery object and keeps those uuids in the shared action item context. The
 * per-instance runCount, increased after every run, feeds the disk count chosen for each later
 * request.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so runCount belongs to that
 * instance only.
 */
@Component("SiteRecoveryHypervFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopyHyperv {

	@Autowired
	private HypervReplicationService replicationService;
	/**
	 * Starts at 0 for the first attempt and grows by one in run's finally block, including skipped
	 * and failed runs. createDataCopyRequest passes it to determineProcessedDiskCount, so later
	 * attempts can pick a different disk count.
	 */
	private int runCount = 0;

	@Override
	public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();
			RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
			JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
			// The same start time goes into the plugin request and into analyzeTargetObject, so
			// the copy and the target analysis use one timestamp.
			DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
			if (InventoryTypeService.isBackup(replicationSourceObject.getSourceVid())
					&& actionItemContext.getTemporarySavePointUuids() != null) {
				//Source is a backup and temporary savepoints are already set: clear them and skip this step
				actionItemContext.setTemporarySavePointUuids(null);
				return RunSiteRecoveryActionItemResponse.skipped();
			}
			// runInternal can call the plugin twice; only the last response reaches
			// createResponse.
			RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime,
					request.isTestMode(), request.getActionItemContext().getProgressListener(), request);
			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// Stopped runs are analysed too, and the stop flag is passed so the analysis can treat
			// the result as partial.
			if(response.isSucceeded() || response.isStopped()) {
				String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
						replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());
				// Runs for every succeeded or stopped response, even when the analysis returned no
				// uuids.
				replicationService.updateLastBackupReplicationSavepoint(replicationSourceObject);
				if (savepointUuidList != null) {
					// Both objects are reattached before the target vid is copied across and the
					// site recovery object is saved.
					replicationSourceObject = gr.reattach(replicationSourceObject);
					SourceObject actionSourceObject = request.getSiteRecoveryObject();
					actionSourceObject = gr.reattach(actionSourceObject);
					actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
					gr.save(actionSourceObject);
					// The first stored list is kept, and a later non-null list does not overwrite
					// it.
					if(actionItemContext.getTemporarySavePointUuids() == null) {
						actionItemContext.setTemporarySavePointUuids(savepointUuidList);
					}
				}
			}
			return response;
		}
		catch (Throwable t) {
			// Catching Throwable turns any failure into a failed response instead of an exception.
			// A retry is allowed unless a JobActionException says otherwise, for example a
			// JobActionException whose isCanRetry is false gives setCanRetry(false).
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t)
					.setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
		}finally {
			this.runCount++;
		}
	}

	@Override
	public int getRunWeight() {
		// Run weight of 100 against the post-run weight of 2 below.
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}

	/**
	 * At most two plugin calls happen. A differential error blocks retries and returns the first
	 * response. Otherwise a detected savepoint corruption or invalid disk mapping triggers one
	 * rebuilt request and a second call.
	 */
	private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext,
			DateTime executionStartTime, boolean isTestMode, ProgressListener progressListener, RunSiteRecoveryActionItemRequest runSiteRecoveryActionItemRequest)
			throws Exception {
		RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime,
				getLastFailureReason(actionItemContext), isTestMode, progressListener, runSiteRecoveryActionItemRequest);
		RunDataCopyResponse response = runDataCopyCall(request);

		if(response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
			prohibitRetryOnDifferentialError(actionItemContext, response);
		} else {
			SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();

			notifyIfSelectedRecoveryPointUnavailable(context, runSiteRecoveryActionItemRequest, response);

			// The || short-circuits, so the disk mapping check is not made when detectVm already
			// returned true.
			if(savepointCorruptionHandlingService.detectVm(actionItemContext.getReplicationJobObject(), response)
					|| dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
				// The request is rebuilt, not reused, so the last failure reason and any state
				// changed by the detection are read again.
				request = createDataCopyRequest(actionItemContext, context, executionStartTime,
						getLastFailureReason(actionItemContext), isTestMode, progressListener, runSiteRecoveryActionItemRequest);
				response = runDataCopyCall(request);
				notifyIfSelectedRecoveryPointUnavailable(context, runSiteRecoveryActionItemRequest, response);
			}
		}
		return response;
	}

	/**
	 * Only acts when the plugin reports the last savepoint as missing; then the selected recovery
	 * point of the site recovery object is reported as missing.
	 */
	void notifyIfSelectedRecoveryPointUnavailable(JobRunContext context, RunSiteRecoveryActionItemRequest request, RunDataCopyResponse response) {
		if(!response.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING)) {
			return;
		}
		selectedRecoveryPointNotifier.notifyConfirmedSelectedRecoveryPointMissing(context, request.getSiteRecoveryObject());
	}

	private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext,
			final JobRunContext context, final DateTime executionStartTime,
			final ExtendedCallResult.REASON lastPluginFailureReason, boolean isTestMode,
			ProgressListener progressListener, RunSiteRecoveryActionItemRequest request) throws Exception {
		// These action states are dereferenced without null checks, so earlier steps must have
		// stored them in the context and action item context.
		HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
		SelectAndLockTransportersResponse detectionResponse = actionItemContext
				.getActionState(SelectAndLockTransportersResponse.class);
		GetDifferentialModeResponse differentialModeResponse = actionItemContext
				.getActionState(GetDifferentialModeResponse.class);
		SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
		JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
		// The disk count depends on whether the previous failure was a generic transporter error,
		// on the load allocated by transporter detection, and on how many runs came before.
		int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
				ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
				detectionResponse.getAllocatedLoad(), runCount);

		// The value the closure returns becomes the plugin job request. Its branch depends on the
		// kind of source item.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
				JobObject replicationJobObject = actionItemContext.getReplicationJobObject();
				// Both objects are reattached so the isolated network identifier of the site
				// recovery object can be copied onto the replication job object and saved before
				// the plugin call is prepared.
				replicationJobObject = gr.reattach(replicationJobObject);
				SourceObject actionObject = request.getSiteRecoveryObject();
				actionObject = gr.reattach(actionObject);
				replicationJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
				gr.save(replicationJobObject);
				Job replicationJob = replicationJobObject.getJob();
				JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
				JobOptions jobOptions = replicationJob.getJobOptions();
				// The source is either a VirtualMachine or, on the fallback path, cast to
				// BackupObject.
				Identifiable sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
				String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(),
						jobOptions.getNamingType(), sourceItem.getName(), replicationJobObject.getTargetName());
				SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(
						alerter, runAsService, sourceItem.getName(), targetName, accountInfo, progressListener);
				JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService,
						gr, replicationJobObject, accountInfo);
				SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);
				boolean agentInstalled = AgentHolder.isInstalled(actionItemContext.getActionState(AgentHolder.class));
				if (agentInstalled) {
					((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
					((QuiescingServiceImpl) quiescingService).init(actionItemContext);
				}
				if (sourceItem instanceof VirtualMachine) {
					JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
					// App-aware processing needs a mode other than NONE and the flag on the job
					// object. For example, VSS_IGNORE_ERRORS with the flag set gives useAppAware
					// true and appAwareIgnoreErrors true, while the same mode with the flag
					// cleared makes both false.
					boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) &&
						replicationJobObject.getAppAwareEnabled();
					boolean appAwareIgnoreErrors = (useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode));
						return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION,
								executionStartTime, replicationJob, jobExecution, jobOptions,
								resolveSiteRecoveryNetworkMappingJobOptions(context.getJob()), replicationJobObject,
								(VirtualMachine) sourceItem, targetName, detectionResponse.getSourceTransporter(),
								detectionResponse.getTargetTransporter(), disksToProcess, isTestMode,
								actionItemContext.isSkipSwap(), false, differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(),
								differentialModeResponse.isResetHypervisorBeforeRun(), processListener,
								customStateListener, stopListener, null, agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);
				}
				// The backup path uses no job options, test mode, skip swap, differential settings
				// or quiescing service.
				return (T) replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION,
						executionStartTime, replicationJob, jobExecution, replicationJobObject,
						(BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(),
						detectionResponse.getTargetTransporter(), disksToProcess, processListener, customStateListener,
						stopListener, null);

			}

		});

		// The request carries the source info, the prepared plugin request and the plugin job
		// service for the hypervisor type of the source.
		return new RunDataCopyRequest().setSrcInfo(srcInfo)
				.setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
	}

	@Override
	protected void closeLastPluginCall(SourceObject sourceObject,
			RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
		// The replicated target is applied to the last plugin job before the base class closes
		// that call.
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
		super.closeLastPluginCall(sourceObject, actionItemContext);
	}

	@Override
	public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
		RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
		return actionItemContext.getReplicationJobObject();
	}

}
