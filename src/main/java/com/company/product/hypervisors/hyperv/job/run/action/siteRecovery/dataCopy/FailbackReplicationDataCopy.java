/*
 * Runs the Hyper-V failback replication data copy for one site recovery action item: it builds a
 * plugin replication job request from the job, the source object and its inventory VMs, runs it
 * through the inherited data-copy call, and turns the result into an action item response. On
 * success or stop, the target is analyzed and the savepoint UUIDs it returns are gathered in the
 * action item context. runInternal rebuilds and reruns the request once when a corrupt savepoint
 * or an invalid disk mapping is detected, but not after a differential error. The runCount field,
 * raised after every run call, feeds the disk count of later attempts, so one instance carries
 * state across retries.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean name a new instance, so runCount is kept per
 * instance and not shared between lookups.
 */
@Component("SiteRecoveryHypervFailbackReplicationDataCopy")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Counts finished run calls on this instance, failed ones included; each new request passes it
     * to determineProcessedDiskCount, so it can change how many disks later attempts process.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // Taken once, so the plugin request and analyzeTargetObject both see the same start
            // time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime,
                    request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // Stopped runs are analyzed too, with the stopped flag passed on, so savepoints made
            // before the stop are still recorded.
            if (response.isSucceeded() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse,
                        executionStartTime, request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(),
                        response.isStopped());
                // A null result records nothing; the first list sets the context field, and lists
                // from later runs are appended to it.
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
            // Retry is allowed for any throwable except a JobActionException that forbids it: a
            // NullPointerException gives canRetry true, while a JobActionException whose
            // isCanRetry is false gives false.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(
                    !(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Kept in finally so that attempts which throw also raise the count used by the next
            // request.
            runCount++;

        }
    }

    @Override
    public int getRunWeight() {
        // Weight of the main run phase, set against the post-run weight of 2 below.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

    private RunDataCopyResponse runInternal(JobRunContext context,
            RunSiteRecoveryActionItemContext actionItemContext, DateTime executionStartTime,
            RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime,
                getLastFailureReason(actionItemContext), runActionItemRequest);
        final RunDataCopyResponse response = runDataCopyCall(request);
        // On a differential error, retry is blocked through prohibitRetryOnDifferentialError, and
        // the corruption and disk mapping checks are skipped.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(actionItemContext, response);
        } else {
            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
            // The missing-savepoint check runs on this first response whether or not a second call
            // follows, and again on that second response.
            notifyIfSelectedRecoveryPointUnavailable(context, runActionItemRequest, response);
            // If either check reports a problem (the disk mapping check runs only when detectVm
            // returns false), the request is built anew, with the disk count recomputed from the
            // latest failure reason, and run exactly once more; its response replaces the first
            // one.
            if (savepointCorruptionHandlingService.detectVm(runActionItemRequest.getSiteRecoveryObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response,
                            getStopListener())) {
                request = createDataCopyRequest(actionItemContext, context, executionStartTime,
                        getLastFailureReason(actionItemContext), runActionItemRequest);
                RunDataCopyResponse response2 = runDataCopyCall(request);
                notifyIfSelectedRecoveryPointUnavailable(context, runActionItemRequest, response2);
                return response2;
            }
        }
        return response;
    }

    void notifyIfSelectedRecoveryPointUnavailable(JobRunContext context,
            RunSiteRecoveryActionItemRequest request, RunDataCopyResponse response) {
        // Only the LAST_SAVEPOINT_MISSING plugin reason reaches the notifier; any other response
        // returns here.
        if (!response.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING)) {
            return;
        }

        selectedRecoveryPointNotifier.notifyConfirmedSelectedRecoveryPointMissing(context,
                request.getSiteRecoveryObject());
    }

    private RunDataCopyRequest createDataCopyRequest(
            final RunSiteRecoveryActionItemContext actionItemContext,
            final JobRunContext context, final DateTime executionStartTime,
            final ExtendedCallResult.REASON lastPluginFailureReason, RunSiteRecoveryActionItemRequest request)
            throws Exception {
        // The plugin holder, transporter selection and differential mode are read from action
        // states stored earlier, so those steps must have run before this request is built.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = actionItemContext
                .getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = actionItemContext
                .getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The disk count depends on whether the last failure was a generic transporter error, on
        // the load allocated by transporter selection, and on runCount.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        final Job job = context.getJob();
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Inventory reads happen inside gr.readAndReturn, and the site recovery object is
        // reattached there before its VMs are looked up.
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                // Now fetch the required inventory items
                SourceObject sourceObject = gr.reattach(request.getSiteRecoveryObject());
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                // The target VM comes from get, not getExisting, and getFailbackName handles a
                // null result from it.
                VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // App-aware processing needs both a job mode other than NONE and the flag on the
                // source object; errors are ignored only when it is on and the mode is
                // VSS_IGNORE_ERRORS.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
                        && sourceObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware
                        && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                String targetName = getFailbackName(sourceItem, targetItem);

                // Prepare the progress listener
                SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(
                        alerter, runAsService, sourceItem.getName(), targetName, accountInfo,
                        request.getActionItemContext().getProgressListener());

                SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(
                        alerter, runAsService, gr, sourceObject, accountInfo);
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(
                        context);

                boolean agentInstalled = AgentHolder
                        .isInstalled(actionItemContext.getActionState(AgentHolder.class));
                // The quiescing service gets the stop listener and action context only when an
                // agent is installed; otherwise null is passed to the plugin call in its place.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemContext);
                }

                // Options on the site recovery action take precedence; the job's own options are
                // used only when those are null.
                JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null
                        ? job.getJobOptions()
                        : request.getSiteRecoveryActionWithDetails().getOptions();

                // The unchecked cast lets the closure's generic result be assigned to the
                // ExecuteJobRequest above.
                return (T) replicationService.prepareReplicationPluginCall(
                        EventConstants.ACTIVITY.REPLICATION, executionStartTime, job, jobExecution,
                        jobOptions, null, sourceObject, sourceItem, targetName,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        disksToProcess, request.isTestMode(), actionItemContext.isSkipSwap(), false,
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(), processListener,
                        customStateListener, stopListener, null,
                        agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);
            }
        });
        // Create the request
        return new RunDataCopyRequest().setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject,
            RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        // The source object's target is applied to the last plugin job before the base class
        // closes the call.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        // The target VM's name is used when present; otherwise the source VM's original name, and
        // if it has none, its current name plus a localized failback suffix. Example: no target
        // and no original info on a source named web01 gives web01 followed by the translated
        // suffix.
        String vmName = targetVm != null ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            vmName = originalInfo != null ? originalInfo.getName()
                    : sourceVm.getName() + Lang.get("services.job.utils.failback");//$NON-NLS-1$
        }
        return vmName;
    }

}
