package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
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
 * The replication of a Proxmox VM into a replica VM on the target node through the Proxmox
 * plugin; the replica and its savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyProxmox {
    public static final String BEAN_NAME = "ProxmoxReplicationDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Autowired
    private ProxmoxReplicationService proxmoxReplicationService;

    /**
     * Counts the run calls of this instance; it feeds the disk-count calculation of the next attempt.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(request.getParentContext(), jobObjectRunContext, executionStartTime, request);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A failed run that still made a replica savepoint is accounted too.
            if (response.isOk() || response.isStopped() || ProxmoxReplicationService.createdReplicaSavepoint(runDataCopyResponse)) {
                proxmoxReplicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount++;
        }
    }

    /**
     * A differential error only suppresses the retry; a detected savepoint corruption or invalid
     * disk mapping is answered with one more call.
     */
    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext, DateTime executionStartTime,
                                            RunJobObjectActionRequest request) throws Exception {
        RunDataCopyResponse response = runDataCopyCall(createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime,
                getLastFailureReason(jobObjectRunContext), request));
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            if (jobObjectRunContext.getActionState(GetDifferentialModeResponse.class) != null) {
                prohibitRetryOnDifferentialError(jobObjectRunContext, response);
            }
        } else if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)
                || dataCopyProcessingService.detectInvalidDiskMappingError(jobObjectRunContext.getSrcInfo(), response, getStopListener())) {
            response = runDataCopyCall(createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime,
                    getLastFailureReason(jobObjectRunContext), request));
        }
        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, JobRunContext context, DateTime executionStartTime,
                                                     ExtendedCallResult.REASON lastPluginFailureReason, RunJobObjectActionRequest request) throws Exception {
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        JobService pluginJobService = holder.getJobService(jobObjectRunContext.getSrcInfo().getHvType());
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        Long bandwidthLimit = bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit();
        JobStopListener stopListener = getPluginStopListener();
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(context.getJob());
                JobOptions jobOptions = job.getJobOptions();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject jobObject = gr.reattach((JobObject) jobObjectRunContext.getSourceObject());
                VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName,
                        accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && Boolean.TRUE.equals(jobObject.getAppAwareEnabled());
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                return (T) proxmoxReplicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job,
                        jobExecution, jobOptions, null, jobObject, sourceItem, targetName, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(), disksToProcess, false, jobObjectRunContext.isSkipSwap(),
                        jobObjectRunContext.isSkipUnusedBlocks(),
                        differentialMode != null ? differentialMode.getDifferentialTrackingMode() : JobConstants.DIFF_TRACKING_MODE.NONE,
                        differentialMode != null ? differentialMode.getDifferentialTrackingFallbackAction() : null,
                        differentialMode != null && differentialMode.isResetHypervisorBeforeRun(), progressListener, customStateListener, stopListener,
                        bandwidthLimit, useAppAware, appAwareIgnoreErrors, getProxmoxApiBehavior(), false);
            }
        });

        return new RunDataCopyRequest()
                .setSrcInfo(jobObjectRunContext.getSrcInfo())
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        proxmoxReplicationService.applyTargetToLastPluginJobPublic(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
