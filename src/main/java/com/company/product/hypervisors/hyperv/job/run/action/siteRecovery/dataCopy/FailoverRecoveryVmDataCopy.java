/*
 * Runs the Hyper-V recover-VM step of a failover. It resolves the inventory objects and builds the
 * plugin recovery request in one read block, runs the inherited data-copy call once, and converts
 * the result into an action item response. After a copy that succeeded or was stopped, the target
 * object is analysed. Unlike the failback step, it makes no second copy attempt, keeps no run
 * counter, and uses the job's start time instead of the time of this step.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under a fixed bean name with prototype scope, so each lookup returns a new instance.
 */
@Component("SiteRecoveryHypervFailoverRecoveryVmDataCopy")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy {

    @Autowired
    private HypervRecoveryVmService recoveryVmService;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {

        try {
            JobRunContext context = request.getJobRunContext();
            Job job = context.getJob();
            final SourceObject actionObject = request.getSiteRecoveryObject();
            final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            final SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
            // The job's start time is used here, not the current time, both for the plugin call
            // and for the request it builds.
            final DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();
            final HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
            // One stop listener is created outside the read block and handed to the plugin
            // request.
            final SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(
                    request.getJobRunContext());
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                    SourceObject localActionObject = gr.reattach(actionObject);
                    // A planned failover passes a null save point vid. Any other failover passes
                    // the save point recorded on the object, so the two modes can recover from
                    // different states.
                    String savePointVid = request.isPlannedFailover() ? null
                            : localActionObject.getSavepointVid();
                    VirtualMachine sourceItem = InventoryUtils.getExisting(gr,
                            localActionObject.getSourceVid());

                    SourceObject replicationJobObject = request.getActionItemContext()
                            .getReplicationJobObject();
                    // The target name comes from the job type, the job's naming type, the source
                    // VM name and the target name stored on the object.
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                            job.getJobOptions().getNamingType(), sourceItem.getName(),
                            localActionObject.getTargetName());
                    SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(
                            alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo,
                            request.getActionItemContext().getProgressListener());
                    SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(
                            alerter, runAsService, gr, localActionObject, accountInfo);

                    // With network mapping always on, pass the source VM of the replication job
                    VirtualMachine sourceVmOfReplicationJob = null;
                    // The replication job's source VM is resolved only when all three conditions
                    // hold: network mapping mode is ALWAYS, a replication job object exists, and
                    // its source vid is a VM. In every other case null is passed.
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS
                            .equals(job.getJobOptions().getNetworkMappingMode())
                            && replicationJobObject != null
                            && InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
                        sourceVmOfReplicationJob = InventoryUtils.getExisting(gr,
                                replicationJobObject.getSourceVid());
                    }
                    return (T) recoveryVmService.preparePluginCall(
                            EventConstants.ACTIVITY.RECOVER_VM, executionStartTime, jobExecution,
                            localActionObject, sourceItem, savePointVid, targetVmName,
                            sourceVmOfReplicationJob, request.isTestMode(), processListener,
                            customStateListener, stopListener);
                }
            });
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
            // A single copy call is made. Unlike failback, no savepoint or disk-mapping check
            // leads to a second attempt.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // The target is analysed only after a copy that succeeded or was stopped. No save
            // point UUIDs are stored in the action item context here.
            if (response.isSucceeded() || response.isStopped()) {
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, actionObject, srcInfo,
                        response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable becomes a failed response. Retry is forbidden only by a
            // JobActionException whose isCanRetry is false.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(
                    !(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight() {
        // Same weights as the failback step: 100 for the run against 2 for the post-run step.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }
}
