/*
 * Runs the data copy step of a replica failback job for one Hyper-V job object and turns the
 * plugin's answer into a job object action response. run checks the job type, then calls
 * runInternal, which builds a plugin request with createDataCopyRequest and sends it once, or a
 * second time when savepoint corruption or an invalid disk mapping is found. After an ok or
 * stopped run, run asks the replication service for savepoint UUIDs and stores them on the job
 * object context. runCount grows after every run and feeds the disk count chosen for later
 * requests.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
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
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so runCount belongs to one
 * instance rather than being shared by all users of the bean.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {
    public final static String BEAN_NAME = "HypervFailbackReplicationDataCopy";

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Job types that assertSupportedJob accepts in run; any other type raises an error there,
     * which the catch block turns into a failed response.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    /**
     * Number of run calls on this instance. It is incremented in the finally block, so failed and
     * thrown runs count too, and it is passed to determineProcessedDiskCount.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // Taken once before the copy, so the plugin request and the later target analysis use
            // the same start time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analyzed as well, with isStopped passed along so the replication
            // service can tell them apart from completed ones.
            if (response.isOk() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
                        request.getContext().getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
                // A null result leaves the context untouched; the first list is set and later
                // lists are appended, so UUIDs from earlier runs on the same context are kept.
                if (savepointUuidList != null)
                    if (request.getContext().getTemporarySavePointUuids() == null)
                        request.getContext().setTemporarySavePointUuids(savepointUuidList);
                    else
                        request.getContext().addTemporarySavePointUuids(savepointUuidList);
            }

            return response;
        } catch (Throwable t) {
            // Any Throwable, including a rejected job type or a failure while building the
            // request, is reported and returned as a failed response marked retryable instead of
            // propagating.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount++;
        }
    }

    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext,
                                            DateTime executionStartTime, RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime,
                getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);

        RunDataCopyResponse response = runDataCopyCall(request);

        // A differential error gets no second call here; prohibitRetryOnDifferentialError handles
        // it and the first response is returned.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The check short-circuits, so disk mapping detection only runs when detectVm returns
            // false. On a hit the request is rebuilt rather than reused, so the failure reason and
            // action states are read again; at most one extra call is made and its response is
            // returned as is.
            if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime,
                        getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
                response = runDataCopyCall(request);
            }
        }

        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
                                                     final JobRunContext context,
                                                     final DateTime executionStartTime,
                                                     final ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final RunJobObjectActionRequest request) throws Exception {
        // The plugin holder comes from the job context and the rest from the object context. The
        // holder, transporter selection and differential mode states are dereferenced without
        // checks and must be present; only the bandwidth state may be null.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The disk count depends on whether the last plugin failure was a generic transporter
        // error, on the load allocated during transporter selection and on how many runs this
        // instance has made.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);

        final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        final JobStopListener stopListener = getPluginStopListener();
        // The job execution is loaded by id outside the closure and then captured by it.
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        // Job object and inventory reads happen inside gr.readAndReturn, and the job object is
        // reattached there before its fields are used.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Job job = context.getJob();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject jobObject = gr.reattach((JobObject) request.getContext().getSourceObject());
                // The source VM is fetched with getExisting while the target is fetched with get;
                // getFailbackName handles a null target.
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // App-aware processing needs a job mode other than NONE and the object's own flag.
                // Errors are ignored only in VSS_IGNORE_ERRORS mode, so that mode with the object
                // flag off gives false for both.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                String name = getFailbackName(sourceItem, targetItem);

                JobProgressListenerImpl processListener = new JobProgressListenerImpl(alerter, runAsService,
                        sourceItem.getName(), name, accountInfo, request.getJobObjectRunListener());

                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr,
                        jobObject, accountInfo);

                boolean agentInstalled = AgentHolder.isInstalled(jobObjectRunContext.getActionState(AgentHolder.class));
                // The quiescing service gets the stop listener and is initialized only when an
                // agent is installed; otherwise null is passed in its place to the plugin call.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }

                return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION,
                        executionStartTime, job, jobExecution, job.getJobOptions(), null, jobObject,
                        sourceItem, name,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                        disksToProcess, false, jobObjectRunContext.isSkipSwap(), false,
                        differentialModeResponse.getDifferentialTrackingMode(),
                        differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        processListener, customStateListener, stopListener,
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                        agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);
            }
        });

        // The plugin job service was picked by the source's hypervisor type, so the request
        // carries the service that will run the plugin request.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The replication service applies the target to the last plugin job before the base class
        // closes the call.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Picks the target VM's name, then the source's original name, then the source name plus a
     * localized failback suffix. A present target with a null name also falls through, so a
     * missing target, no original info and source "web01" give "web01" followed by that suffix.
     */
    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName = (targetVm != null) ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            vmName = (originalInfo != null) ? originalInfo.getName() :
                    sourceVm.getName() + Lang.get("services.job.utils.failback");
        }
        return vmName;
    }
}
