/*
 * Runs the VMware recover-VM data copy for one site recovery action item during failover. run
 * builds a plugin ExecuteJobRequest inside a closure passed to gr.readAndReturn. It wraps that
 * request, the source info and the hypervisor plugin's JobService into a RunDataCopyRequest and
 * hands it to the inherited runDataCopyCall. The inherited createResponse turns the data-copy
 * result into an action item response, and only a succeeded or stopped outcome goes on to the
 * recovery VM service for target analysis. Any Throwable is reported and returned as a failed
 * response rather than thrown.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy
{

    /**
     * Used at both ends of run: it prepares the plugin call and later analyzes the created target.
     */
    @Autowired
    private VmwareRecoveryVmService recoveryVmService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request)
    {
        try
        {
            JobRunContext context = request.getJobRunContext();

            Job job = context.getJob();

            final SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

            // The recovery is stamped with the job's start time from the run statistics, not with
            // the time this item begins.
            DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();

            HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);

            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

            final SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();

            // The plugin JobService is chosen by the hypervisor type recorded in the source info.
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

            // The plugin request is assembled inside the closure run by gr.readAndReturn, and its
            // generic result is cast back to ExecuteJobRequest.
            ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure()
            {

                @Override
                public <T> T execute() throws Exception
                {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                    SourceObject replicationJobObject = gr.reattach(request.getActionItemContext().getReplicationJobObject());
                    // A planned failover passes a null savepoint; any other failover recovers the
                    // action object's own savepoint vid.
                    String savePointVid = request.isPlannedFailover() ? null : actionObject.getSavepointVid();
                    VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
                    // The target VM name comes from the current job's type and naming type,
                    // applied to the source VM name and the configured target name.
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(),
                            sourceItem.getName(), actionObject.getTargetName());
                    // Stays null unless three things hold: the network mapping mode is ALWAYS, a
                    // replication job object exists, and that object's source vid is a VM. For
                    // example, mode ALWAYS with a backup as the replication source leaves it null.
                    VirtualMachine replicationSourceItem = null;
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && replicationJobObject != null
                            && InventoryTypeService.isVm(replicationJobObject.getSourceVid()))
                    {
                        replicationSourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
                    }

                    // Progress is reported under the source and target VM names and forwarded to
                    // the action item context's progress listener.
                    SiteRecoveryActionItemProgressListener progressListener = new SiteRecoveryActionItemProgressListener(alerter,
                            runAsService, sourceItem.getName(), targetVmName, accountInfo, request.getActionItemContext().getProgressListener());
                    SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter,
                            runAsService, gr, actionObject, accountInfo);
                    SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());

                    // The last argument is true only for an action of type
                    // VMWARE_REAL_TIME_FAILOVER; test mode is passed straight from the request.
                    ExecuteJobRequest executeJobRequest = recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM,
                            executionStartTime,
                            jobExecution,
                            actionObject,
                            sourceItem,
                            savePointVid,
                            targetVmName,
                            replicationSourceItem,
                            request.isTestMode(),
                            progressListener,
                            customStateListener,
                            stopListener,
                            request.getSiteRecoveryActionWithDetails().getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER);

                    JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr,
                            actionObject, accountInfo);

                    // The session listener is set on the prepared request afterwards because
                    // preparePluginCall takes no session listener parameter.
                    executeJobRequest.setJobSessionListener(jobSessionListener);

                    return (T) executeJobRequest;
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService);

            // The inherited call executes the plugin job, and its response feeds both
            // createResponse and the target analysis.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            // A stopped copy is analyzed too, with isStopped passed along; a failed copy skips
            // analysis entirely.
            if (response.isSucceeded() || response.isStopped())
            {
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, actionObject, srcInfo, response.isStopped());
            }

            return response;
        }
        catch (Throwable t)
        {
            alerter.error(t);
            // Retry stays allowed for any throwable except a JobActionException whose isCanRetry
            // is false; for example, a NullPointerException gives canRetry true.
            return RunSiteRecoveryActionItemResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * A fixed weight of 100 for the main run phase, against 2 for the post-run phase.
     */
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

}
