package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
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
 * The replication of a VMware VM, or of a backup of one, into a replica VM on the target host
 * through the VMware plugin; the replica and its savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyVmware {

    public static final String BEAN_NAME = "VmwareReplicationDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Autowired
    private VmwareReplicationService replicationService;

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
            if (response.isOk() || response.isStopped()) {
                replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped());
                replicationService.updateLastBackupReplicationSavepoint((JobObject) jobObjectRunContext.getSourceObject());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            runCount++;
        }
    }

    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext, DateTime executionStartTime,
                                            RunJobObjectActionRequest request) throws Exception {
        RunDataCopyResponse response = runDataCopyCall(createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime,
                getLastFailureReason(jobObjectRunContext), request));
        GetDifferentialModeResponse differentialMode = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            // A failure of changed block tracking is not retried when the differential mode says so.
            if (differentialMode != null && differentialMode.isDoNotRetryAfterRun()) {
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
        // No differential mode is selected for a replication: the plugin then tracks no changes.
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
                if (!(sourceItem instanceof VirtualMachine)) {
                    return (T) replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job,
                            jobExecution, jobObject, (BackupObject) sourceItem, targetName, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), disksToProcess, progressListener, customStateListener, stopListener, bandwidthLimit);
                }
                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && Boolean.TRUE.equals(jobObject.getAppAwareEnabled());
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime, job, jobExecution,
                        jobOptions, null, jobObject, (VirtualMachine) sourceItem, targetName, detectionResponse.getSourceTransporter(),
                        detectionResponse.getTargetTransporter(), disksToProcess, false, jobObjectRunContext.isSkipSwap(), false,
                        differentialMode != null ? differentialMode.getDifferentialTrackingMode() : JobConstants.DIFF_TRACKING_MODE.NONE,
                        differentialMode != null ? differentialMode.getDifferentialTrackingFallbackAction() : null,
                        differentialMode != null && differentialMode.isResetHypervisorBeforeRun(), progressListener, customStateListener, stopListener,
                        bandwidthLimit, useAppAware, appAwareIgnoreErrors, false, false);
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
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
