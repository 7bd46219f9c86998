package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers the replica of a REPLICA_FAILOVER job object to its recovery point with one plugin call.
 */
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractDataCopyHyperv {
    public final static String BEAN_NAME = "HypervRecoveryVmDataCopy";

    @Autowired
    private HypervRecoveryVmService recoveryVmService;
    @Autowired
    private JobService jobService;

    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);
    private final static Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(HypervConstants.TYPE.HYPERV_VM);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            com.company.product.api.plugin.features.job.JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            final JobStopListener stopListener = getPluginStopListener();

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                            job.getJobOptions().getNamingType(), sourceItem.getName(), jobObject.getTargetName());
                    // With network mapping always on, the networks are mapped from the source VM of the replication job
                    VirtualMachine sourceVmOfReplicationJob = null;
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
                        String sourceVid = jobService.getReplicationSourceVidFromTargetVid(jobObject.getSourceVid());
                        if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
                            sourceVmOfReplicationJob = InventoryUtils.getExisting(gr, sourceVid);
                        }
                    }
                    JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService,
                            sourceItem.getName(), targetVmName, accountInfo, request.getJobObjectRunListener());
                    JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService,
                            gr, jobObject, accountInfo);
                    ExecuteJobRequest executeJobRequest = recoveryVmService.preparePluginCall(activity, executionStartTime,
                            jobExecution, jobObject, sourceItem, jobObject.getSavepointVid(), targetVmName,
                            sourceVmOfReplicationJob, false, progressListener, customStateListener, stopListener);
                    executeJobRequest.setJobSessionListener(new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo));
                    return (T) executeJobRequest;
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            if (response.isOk() || response.isStopped()) {
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
