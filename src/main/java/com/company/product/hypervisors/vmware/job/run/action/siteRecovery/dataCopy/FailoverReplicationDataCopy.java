/*
 * Runs the data-copy step of a site-recovery failover by starting a replication plugin job for the
 * replication job object held in the action item context. The source may be a virtual machine or a
 * backup object, and each case builds its plugin request differently. A run builds the request,
 * calls the plugin, and may rebuild and call once more after a detected savepoint corruption or an
 * invalid disk mapping. Successful or stopped runs then analyze the target, update the last backup
 * replication savepoint and keep the returned savepoint UUIDs in the shared context. The instance
 * counts its runs, and that count shapes how many disks each request processes.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each container lookup a new instance, so runCount belongs to one instance
 * and is not shared across lookups.
 */
@Component("SiteRecoveryVmwareFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopyVmware
{

    /**
     * Builds the plugin calls for both source kinds, analyzes the copy target, updates savepoints
     * and applies the target to the last plugin job.
     */
    @Autowired
    private VmwareReplicationService replicationService;

    /**
     * Starts at 0 and grows by one at the end of every run call, whatever its outcome; it is
     * passed to determineProcessedDiskCount each time a request is built.
     */
    private int runCount = 0;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request)
    {
        try
        {
            JobRunContext context = request.getJobRunContext();

            final RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();

            // Taken before the copy starts; the same instant goes into the plugin request and into
            // analyzeTargetObject, so both see one start time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            // For a backup source whose context already holds temporary savepoint UUIDs, the UUIDs
            // are cleared and the step is skipped. A later call with the same context then finds
            // null and goes on to the copy.
            if (InventoryTypeService.isBackup(replicationSourceObject.getSourceVid()) && actionItemContext.getTemporarySavePointUuids() != null)
            {
                actionItemContext.setTemporarySavePointUuids(null);
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.isTestMode(),
                    request);

            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            // Failed responses skip target analysis; stopped ones still run it, with the stopped
            // flag passed on.
            if (response.isSucceeded() || response.isStopped())
            {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
                        replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());

                // Runs whenever analysis ran, even if no savepoint UUIDs came back.
                replicationService.updateLastBackupReplicationSavepoint(replicationSourceObject);

                // Only a non-null UUID list updates the site-recovery object: its target vid is
                // copied from the reattached job object and saved.
                if (savepointUuidList != null)
                {
                    replicationSourceObject = gr.reattach(replicationSourceObject);

                    SourceObject actionSourceObject = gr.reattach(request.getSiteRecoveryObject());
                    actionSourceObject.setTargetVid(replicationSourceObject.getTargetVid());

                    gr.save(actionSourceObject);

                    // Only the first non-null list is stored; UUIDs already in the context are not
                    // overwritten.
                    if (actionItemContext.getTemporarySavePointUuids() == null)
                    {
                        actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }

            return response;
        }
        catch (Throwable t)
        {
            // Any Throwable, including errors, becomes a failed response. Retry stays allowed
            // unless it is a JobActionException that forbids it: a plain RuntimeException gives
            // canRetry true, a JobActionException with isCanRetry false gives canRetry false.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
        finally
        {
            // Counted in finally, so skipped, succeeded and failed runs all raise runCount.
            runCount++;
        }

    }

    @Override
    public int getRunWeight()
    {
        return 100;
    }

    @Override
    public int getPostRunWeight()
    {
        return 2;
    }

    /**
     * Makes at most two plugin calls. A differential error ends the run after the first call;
     * otherwise a savepoint corruption or invalid disk mapping detected in the first response
     * triggers one rebuilt request and one more call, whose response is returned without further
     * checks.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemRunContext,
            final DateTime executionStartTime, boolean isTestMode, RunSiteRecoveryActionItemRequest runSiteRecoveryActionItemRequest)
            throws Exception
    {
        RunDataCopyRequest request = createDataCopyRequest(actionItemRunContext, context, executionStartTime,
                getLastFailureReason(actionItemRunContext), isTestMode, runSiteRecoveryActionItemRequest);

        RunDataCopyResponse response = runDataCopyCall(request);

        // This branch skips both the missing-recovery-point notification and the second attempt.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR))
        {
            prohibitRetryOnDifferentialError(actionItemRunContext, response);
        }
        else
        {
            SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

            notifyIfSelectedRecoveryPointUnavailable(context, runSiteRecoveryActionItemRequest, response);

            // The detectors run in order and stop at the first true result; the disk mapping check
            // also receives the stop listener.
            if (savepointCorruptionHandlingService.detectVm(actionItemRunContext.getReplicationJobObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener()))
            {
                // The request is rebuilt rather than reused, so the last failure reason is read
                // again and a new plugin request with new listeners is prepared.
                request = createDataCopyRequest(actionItemRunContext, context, executionStartTime,
                        getLastFailureReason(actionItemRunContext), isTestMode, runSiteRecoveryActionItemRequest);

                response = runDataCopyCall(request);

                notifyIfSelectedRecoveryPointUnavailable(context, runSiteRecoveryActionItemRequest, response);
            }
        }

        return response;
    }

    /**
     * Does nothing unless the plugin reported LAST_SAVEPOINT_MISSING; then it notifies for the
     * site-recovery object of the request.
     */
    void notifyIfSelectedRecoveryPointUnavailable(JobRunContext context, RunSiteRecoveryActionItemRequest request,
            RunDataCopyResponse response)
    {
        if (!response.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING))
        {
            return;
        }

        selectedRecoveryPointNotifier.notifyConfirmedSelectedRecoveryPointMissing(context, request.getSiteRecoveryObject());
    }

    /**
     * Expects earlier steps to have stored a HypervisorPluginHolder in the job run context and the
     * transporter selection and differential mode results in the action item context; the
     * transporter and differential results are dereferenced without null checks.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext,
            final JobRunContext context, final DateTime executionStartTime,
            final ExtendedCallResult.REASON lastPluginFailureReason, boolean isTestMode,
            RunSiteRecoveryActionItemRequest request) throws Exception
    {
        final JobObject jobObject = actionItemRunContext.getReplicationJobObject();

        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = actionItemRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = actionItemRunContext.getActionState(GetDifferentialModeResponse.class);

        final SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());

        JobService pluginJobService;
        // A virtual machine takes its hypervisor type from the source info; any other source item
        // is cast to BackupObject and supplies its own type.
        if (sourceItem instanceof VirtualMachine)
        {
            pluginJobService = holder.getJobService(srcInfo.getHvType());
        }
        else
        {
            pluginJobService = holder.getJobService(((BackupObject) sourceItem).getHvType());
        }

        // The disk count depends on whether the previous failure was a generic transporter error,
        // on the load the transporters were allocated and on runCount.
        final int disksToProcess = dataCopyProcessingService
                .determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                        detectionResponse.getAllocatedLoad(), runCount);

        // The plugin request is built inside gr.readAndReturn, where the job object is reattached,
        // given the site-recovery object's isolated network identifier and saved before the
        // request is prepared.
        ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure()
        {

            @Override
            public <T> T execute() throws Exception
            {
                JobObject localJobObject = gr.reattach(jobObject);
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                localJobObject.setIsolatedNetworkIdentifier(actionObject.getIsolatedNetworkIdentifier());
                gr.save(localJobObject);

                Job currentJob = request.getJobRunContext().getJob();
                Job replicationJob = localJobObject.getJob();

                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                JobOptions jobOptions = replicationJob.getJobOptions();

                // This lookup inside the closure replaces the outer source item for naming and for
                // choosing the request type.
                Identifiable sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());

                // The target name comes from the replication job's type and naming option, the
                // source name and the job object's target name.
                String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(),
                        jobOptions.getNamingType(), sourceItem.getName(), localJobObject.getTargetName());

                // Progress is forwarded to the action item context's own progress listener under a
                // system account.
                SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter,
                        runAsService, sourceItem.getName(), targetName, accountInfo, request.getActionItemContext().getProgressListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr,
                        localJobObject, accountInfo);

                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                if (sourceItem instanceof VirtualMachine)
                {
                    JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                    // App-aware processing needs a mode other than NONE and the flag on the job
                    // object. For example, VSS_IGNORE_ERRORS with the flag off makes both
                    // useAppAware and appAwareIgnoreErrors false.
                    boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && localJobObject.getAppAwareEnabled();

                    boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                    // Takes the replication job's options but the network mapping resolved from
                    // the current site-recovery job.
                    ExecuteJobRequest executeJobRequest = replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION,
                            executionStartTime, replicationJob, jobExecution, replicationJob.getJobOptions(),
                            resolveSiteRecoveryNetworkMappingJobOptions(currentJob), localJobObject, (VirtualMachine) sourceItem, targetName,
                            detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess,
                            isTestMode, actionItemRunContext.isSkipSwap(), false, differentialModeResponse.getDifferentialTrackingMode(),
                            differentialModeResponse.getDifferentialTrackingFallbackAction(),
                            differentialModeResponse.isResetHypervisorBeforeRun(),
                            processListener,
                            customStateListener, stopListener, null, useAppAware, appAwareIgnoreErrors, false, false);

                    // Only the virtual machine path attaches a session listener, built from the
                    // outer job object.
                    JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, jobObject,
                            accountInfo);

                    executeJobRequest.setJobSessionListener(jobSessionListener);

                    return (T) executeJobRequest;
                }
                else
                {
                    // The backup path passes no test mode, skip-swap, differential or app-aware
                    // settings.
                    return (T) replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime,
                            replicationJob, jobExecution, localJobObject, (BackupObject) sourceItem, targetName,
                            detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess,
                            processListener, customStateListener, stopListener, null);
                }
            }
        });

        //@formatter:off
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService);
        //@formatter:on
    }

    /**
     * Applies the source object's target to the last plugin job before the parent closes the call.
     */
    @Override
    protected void closeLastPluginCall(com.company.product.services.job.management.core.model.SourceObject sourceObject,
            RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException
    {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    /**
     * Returns the replication job object from the context, not the site-recovery object of the
     * request.
     */
    @Override
    public com.company.product.services.job.management.core.model.SourceObject getDataCopySourceObject(
            RunSiteRecoveryActionItemRequest request)
    {
        return request.getActionItemContext().getReplicationJobObject();
    }

}
