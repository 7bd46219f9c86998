/*
 * Runs the data copy of a Proxmox replica failback for one job object. run checks the job type and
 * has runInternal build a plugin request and execute it. It then turns the result into an action
 * response and, when the copy succeeded, was stopped or created a replica savepoint, stores the
 * savepoint UUIDs the replication service finds in the job object context. runInternal repeats the
 * copy once, with a freshly built request, when a corrupted savepoint or an invalid disk mapping
 * is detected. Each instance keeps a run counter across calls that feeds the disk count of later
 * requests.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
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
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so runCount counts only the
 * runs made through that instance.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyProxmox {
    public static final String BEAN_NAME = "ProxmoxFailbackReplicationDataCopy";

    @Autowired
    private ProxmoxReplicationService proxmoxReplicationService;

    /**
     * Only REPLICA_FAILBACK jobs pass assertSupportedJob; anything it throws is caught in run and
     * reported as a retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);
    /**
     * Incremented in run's finally block after every call, whether it succeeded or threw, and
     * passed to determineProcessedDiskCount when each request is built.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            // The type check comes before any context is read or any plugin call is made.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext =  request.getContext();
            // Taken once so that the plugin request and the later analyzeTargetObject call both
            // use the same start time for this run.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A failed run that still created a replica savepoint is analysed too, so its
            // savepoints are recorded alongside those of successful and stopped runs.
            if (response.isOk() || response.isStopped() || ProxmoxReplicationService.createdReplicaSavepoint(runDataCopyResponse)) {
                String[] savepointUuidList = proxmoxReplicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, request.getContext().getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
                // A null result records nothing; the first result is set, and later ones are
                // added, so UUIDs from earlier runs on the same context are kept.
                if (savepointUuidList != null) {
                        if (request.getContext().getTemporarySavePointUuids() == null) {
                            request.getContext().setTemporarySavePointUuids(savepointUuidList);
                        } else {
                            request.getContext().addTemporarySavePointUuids(savepointUuidList);
                        }
                    }
                }
            return response;
        } catch (Throwable t) {
            // Any Throwable, Errors included, is reported through the alerter and returned as a
            // failure that allows a retry instead of being propagated.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount ++;
        }


    }

    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext, DateTime executionStartTime, RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
        // The last failure reason comes from the context; when it is GENERIC_TRANSPORTER_ERROR,
        // the disk count chosen in createDataCopyRequest takes that into account.
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, jobRunContext,  executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
        RunDataCopyResponse response = runDataCopyCall(request);
        // A hypervisor differential error is not repeated here; prohibitRetryOnDifferentialError
        // receives the response instead.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The check short-circuits, so detectInvalidDiskMappingError runs only when detectVm
            // returns false; either match allows exactly one more copy, and the second response is
            // returned as it is.
            if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response) || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                // The request is rebuilt rather than reused, so the failure reason and action
                // states are read from the context again.
                request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Needs the transporter selection and differential mode states from earlier steps, since both
     * are dereferenced without a null check; the bandwidth state is optional and a missing one
     * passes a null limit.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,  final JobRunContext context, final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, final RunJobObjectActionRequest request) throws Exception {
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        final GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The first argument is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);

        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        final JobStopListener stopListener = getPluginStopListener();

        // Loaded before the closure and captured by it, together with the other final locals.
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        // The inventory lookups and listener setup run inside gr.readAndReturn, and the closure's
        // result is cast to the plugin request.
        ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = context.getJob();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                // The source object from the request context is reattached to gr before its source
                // and target ids are read.
                JobObject jobObject = (JobObject) gr.reattach(request.getContext().getSourceObject());
                VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());

                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // Application awareness needs both a job mode other than NONE and the object's own
                // flag; for example VSS_IGNORE_ERRORS with the object flag off gives false for
                // both useAppAware and appAwareIgnoreErrors.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                // The same failback name goes to the progress listener and to the plugin call, so
                // progress reports and the replica agree on the target name.
                String targetName = proxmoxReplicationService.getFailbackName(sourceItem, targetItem);
                JobProgressListenerImpl processListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

                return (T) proxmoxReplicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job,
                        jobExecution, job.getJobOptions(), null, jobObject, sourceItem,
                        targetName, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        disksToProcess, false, jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(), differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(), differentialModeResponse.isResetHypervisorBeforeRun(), processListener, customStateListener, stopListener, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                        useAppAware, appAwareIgnoreErrors, getProxmoxApiBehavior(),true
                );

            }
        });

        // Source info, plugin request, plugin job service and context travel together to
        // runDataCopyCall.
        return new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
    }




    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The target is applied to the last plugin job before the superclass closes it, so that
        // order must stay as it is.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        proxmoxReplicationService.applyTargetToLastPluginJobPublic(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
