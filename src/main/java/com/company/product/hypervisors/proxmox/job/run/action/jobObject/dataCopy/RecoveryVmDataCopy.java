/*
 * Runs the data copy step that recovers a Proxmox VM for a replica failover job. It checks the job
 * and source types, then builds a plugin ExecuteJobRequest inside a repository read closure,
 * attaching progress, custom state, session and stop listeners. It then runs the copy once through
 * runDataCopyCall. When the result is OK or stopped, it has the recovery service analyze the
 * target. Unlike failback, there is no second attempt and no per-instance run counter.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.dataCopy.ProxmoxRecoveryVmService;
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

@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractDataCopyProxmox {
    public static final String BEAN_NAME = "ProxmoxRecoveryVmDataCopy";

    @Autowired
    private ProxmoxRecoveryVmService proxmoxRecoveryVmService;
    @Autowired
    private JobService jobService;

    /**
     * Only REPLICA_FAILOVER jobs whose job object has the PROXMOX_VM type pass the checks in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ProxmoxConstants.TYPE.PROXMOX_VM);

    /**
     * Any Throwable, including a failed type check, is logged and returned as a retryable failed
     * response instead of being thrown.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject)jobObjectRunContext.getSourceObject();

            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            // The start time comes from the job run statistics, so every job object in the same
            // run gets the same start time, not the time this action began.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            com.company.product.api.plugin.features.job.JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

            final JobStopListener jobStopListener = getPluginStopListener();
            // The source VM must already exist in the inventory. The target VM name comes from the
            // job type, the naming type, the source VM name and the job object's target name.
            ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), sourceItem.getName(), jobObject.getTargetName());
                    VirtualMachine replicationSourceItem = null;
                    // Only when network mapping is ALWAYS does it look up the VM whose replica is
                    // this job object's source. It uses that VM only when a VID is returned and
                    // that VID is a VM. Otherwise null is passed to the recovery service.
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
                        String sourceVid = jobService.getReplicationSourceVidFromTargetVid(jobObject.getSourceVid());
                        if (sourceVid != null && InventoryTypeService.isVm(sourceVid)) {
                            replicationSourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
                        }
                    }
                    JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, request.getJobObjectRunListener());
                    JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

                    ExecuteJobRequest executeJobRequest =  proxmoxRecoveryVmService.preparePluginCall(activity, executionStartTime, jobExecution, jobObject, sourceItem, jobObject.getSavepointVid(), targetVmName, replicationSourceItem, false, jobProgressListener, customStateListener, jobStopListener);
                    // The session listener is set after preparePluginCall returns, so it is
                    // attached to the request that the recovery service built.
                    JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                    executeJobRequest.setJobSessionListener(jobSessionListener);

                    return (T) executeJobRequest;
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A failed copy skips target analysis, so only OK or stopped runs reach
            // analyzeTargetObject, with the stopped flag passed along.
            if (response.isOk() || response.isStopped()) {
                proxmoxRecoveryVmService.analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Fixed value of 100 for every job object, whatever the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    /**
     * Fixed value of 2 for every job object, whatever the context.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
