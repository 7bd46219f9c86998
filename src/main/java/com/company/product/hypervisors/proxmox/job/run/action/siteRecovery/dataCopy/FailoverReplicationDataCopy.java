/*
 * Runs the data-copy step of a site-recovery failover for a Proxmox replication job object. It
 * builds a plugin replication request, runs it, and runs it once more with a freshly built request
 * when a savepoint-corruption VM or an invalid disk mapping is detected. When the copy succeeds,
 * is stopped or created a replica savepoint, it analyzes the target, copies the target VM id onto
 * the site-recovery source object and records the temporary savepoint UUIDs in the action-item
 * context. The bean is prototype-scoped, so each instance keeps its own run counter across
 * repeated run calls, and that counter affects how many disks the next request processes.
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
import com.company.product.services.job.management.core.model.JobObject;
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

@Component("SiteRecoveryProxmoxFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopyProxmox {

    @Autowired
    private ProxmoxReplicationService replicationService;
    /**
     * Count of finished run calls on this instance, bumped in the finally block whatever the
     * outcome; the first call sees 0, a retry on the same instance sees 1, and so on.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            // One timestamp is taken before the copy and shared by request building and target
            // analysis, so both use the same start time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // A replica savepoint created by a failed copy still gets its target analyzed, not
            // only successful or stopped runs.
            if (response.isSucceeded() || response.isStopped() || ProxmoxReplicationService.createdReplicaSavepoint(runDataCopyResponse)) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());
                if (savepointUuidList != null) {
                    //save info about created virtual machine and save point
                    replicationSourceObject = gr.reattach(replicationSourceObject);
                    SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
                    actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());
                    gr.save(actionSourceObject);
                    // The first UUID list stored in the context wins; later runs that also produce
                    // savepoints do not overwrite it.
                    if (actionItemContext.getTemporarySavePointUuids() == null) {
                        actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        } finally {
            // The increment sits in finally so the counter also advances on the exception path.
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

    /**
     * Builds and runs one copy call; a differential error is handled without a second attempt,
     * while a detected corruption VM or invalid disk mapping triggers exactly one rebuilt request,
     * and that second response is returned as is.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext, DateTime executionStartTime,
                                            RunSiteRecoveryActionItemRequest runActionItemRequest) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), runActionItemRequest);
        RunDataCopyResponse response = runDataCopyCall(request);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(actionItemContext, response);
        } else {
            SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
            // The check short-circuits: when detectVm returns true, the disk-mapping check is not
            // evaluated.
            if (savepointCorruptionHandlingService.detectVm(actionItemContext.getReplicationJobObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused so the last failure reason is read
                // again and the disk count and plugin request reflect the state after the first
                // attempt.
                request = createDataCopyRequest(actionItemContext, context, executionStartTime, getLastFailureReason(actionItemContext), runActionItemRequest);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Collects transporter selection, differential mode and source info from earlier action
     * states, then builds the plugin job request inside a read closure; the holder, detection and
     * differential responses must already be present in the contexts, because their methods are
     * called without null checks.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemContext, final JobRunContext context, final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason,
                                                     RunSiteRecoveryActionItemRequest request) throws Exception {
        JobObject jobObject = actionItemContext.getReplicationJobObject();

        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = actionItemContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = actionItemContext.getActionState(GetDifferentialModeResponse.class);
        SourceObjectInfo srcInfo = actionItemContext.getSrcInfo();
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The first argument is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR; it is combined with the allocated transporter load and the
        // run counter to pick the disk count for this request.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        // Entity access happens inside the closure passed to gr.readAndReturn, so objects are
        // reattached there rather than outside it.
        final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {

                JobObject localJobObject = gr.reattach(jobObject);
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                // The isolated network identifier is copied from the site-recovery object to the
                // replication job object and saved before the plugin request is prepared.
                localJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
                gr.save(localJobObject);

                Job replicationJob = localJobObject.getJob();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                JobOptions jobOptions = replicationJob.getJobOptions();
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());
                // The target name is derived from the job type, the naming option, the source VM
                // name and the object's stored target name.
                String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(), jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());
                SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, actionItemContext.getProgressListener());
                SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, localJobObject, accountInfo);
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                // App-aware processing needs both a mode other than NONE and the flag on the job
                // object; for example, mode VSS_IGNORE_ERRORS with the object flag off gives false
                // for both flags.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && localJobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                // The result is cast unchecked to the caller's type; test mode comes from the
                // action request and skip-swap comes from the action-item context.
                return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, replicationJob, jobExecution, jobOptions, resolveSiteRecoveryNetworkMappingJobOptions(context.getJob()),
                        localJobObject, sourceItem, targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, request.isTestMode(),
                        actionItemContext.isSkipSwap(), false, differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(), differentialModeResponse.isResetHypervisorBeforeRun(),
                        processListener, customStateListener, stopListener, null, useAppAware, appAwareIgnoreErrors, getProxmoxApiBehavior(), false);
            }
        });

        // The returned request bundles the source info, the prepared plugin request and the plugin
        // job service for the source hypervisor type.
        return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJobPublic(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    @Override
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }
}
