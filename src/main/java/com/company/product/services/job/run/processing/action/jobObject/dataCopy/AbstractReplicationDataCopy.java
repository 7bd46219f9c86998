package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.joda.time.DateTime;

/**
 * The replication of a VM into a replica VM through the plugin of its hypervisor: the plugin job is
 * built from the transporters, differential tracking and bandwidth that the earlier actions chose; a
 * detected savepoint corruption or invalid disk mapping is answered with one more call, and a
 * finished or stopped run is accounted on the replica. The hypervisor supplies its plugin call and
 * the accounting.
 */
public abstract class AbstractReplicationDataCopy extends AbstractDataCopy {

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Counts the run calls of this instance; it feeds the disk-count calculation of the next attempt.
     */
    private int runCount = 0;

    /**
     * What one attempt of the replication works with; built in a read transaction, where its
     * entities are attached.
     */
    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    protected static class ReplicationCall {
        private final JobObjectRunContext jobObjectRunContext;
        private final DateTime executionStartTime;
        private final Job job;
        private final JobOptions jobOptions;
        private final JobExecution jobExecution;
        private final JobObject jobObject;
        private final Identifiable sourceItem;
        private final String targetName;
        private final SelectAndLockTransportersResponse transporters;
        private final GetDifferentialModeResponse differentialMode;
        private final int disksToProcess;
        private final Long bandwidthLimit;
        private final JobProgressListenerImpl progressListener;
        private final JobCustomStateListenerImpl customStateListener;
        private final JobStopListener stopListener;

        public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
            return differentialMode != null ? differentialMode.getDifferentialTrackingMode() : JobConstants.DIFF_TRACKING_MODE.NONE;
        }

        public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
            return differentialMode != null ? differentialMode.getDifferentialTrackingFallbackAction() : null;
        }

        public boolean isResetHypervisorBeforeRun() {
            return differentialMode != null && differentialMode.isResetHypervisorBeforeRun();
        }

        public boolean isUseAppAware() {
            return !JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode()) && Boolean.TRUE.equals(jobObject.getAppAwareEnabled());
        }

        public boolean isAppAwareIgnoreErrors() {
            return isUseAppAware() && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(jobOptions.getApplicationAwareMode());
        }
    }

    /**
     * The hypervisor's plugin call of the attempt; it runs in the read transaction of the call.
     */
    protected abstract ExecuteJobRequest preparePluginCall(ReplicationCall call) throws Exception;

    /**
     * Accounts the replica and its savepoints after a finished or stopped run.
     */
    protected abstract void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
                                                JobObjectRunContext jobObjectRunContext, boolean stopped) throws Exception;

    /**
     * Whether a failed run is accounted too; none is by default.
     */
    protected boolean isAccountedAfterFailure(RunDataCopyResponse runDataCopyResponse) {
        return false;
    }

    /**
     * The message logged when a failure of change tracking is not retried; none by default.
     */
    protected String getDifferentialErrorMessageKey() {
        return null;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(request.getParentContext(), jobObjectRunContext, executionStartTime, request);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            if (response.isOk() || response.isStopped() || isAccountedAfterFailure(runDataCopyResponse)) {
                analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext, response.isStopped());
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
            // A failure of change tracking is not retried when the differential mode says so.
            GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
            if (differentialMode != null && differentialMode.isDoNotRetryAfterRun()) {
                if (getDifferentialErrorMessageKey() != null) {
                    alerter.l7info(getDifferentialErrorMessageKey());
                }
                response.setRetry(false);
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
        // Where no differential mode was selected, the plugin tracks no changes.
        GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        JobService pluginJobService = holder.getJobService(jobObjectRunContext.getSrcInfo().getHvType());
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
        Long bandwidthLimit = bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit();
        JobStopListener stopListener = getPluginStopListener();

        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(context.getJob());
                JobOptions jobOptions = job.getJobOptions();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject jobObject = gr.reattach((JobObject) jobObjectRunContext.getSourceObject());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName,
                        accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                return (T) preparePluginCall(new ReplicationCall(jobObjectRunContext, executionStartTime, job, jobOptions, jobExecution, jobObject,
                        sourceItem, targetName, detectionResponse, differentialMode, disksToProcess, bandwidthLimit, progressListener,
                        customStateListener, stopListener));
            }
        });

        return new RunDataCopyRequest()
                .setSrcInfo(jobObjectRunContext.getSrcInfo())
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }
}
