/*
 * Runs the data-copy step of an AWS site-recovery failover by replicating an EC2 instance to an
 * AMI target through the hypervisor plugin's job service. run takes one start time and builds a
 * data-copy request inside a closure passed to gr.readAndReturn. The request carries the
 * replication job, source and target items, listeners and optional quiescing. It hands the request
 * to the inherited runDataCopyCall and converts the result into an action item response. After a
 * successful or stopped copy it asks AwsReplicationService to analyze the target and stores any
 * returned savepoint UUIDs on the shared action item context.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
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
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance each time this bean is requested, so
 * per-run state held by the inherited data-copy logic is not shared between runs.
 */
@Component("SiteRecoveryAwsFailoverReplicationDataCopy")
@Scope("prototype")
public class FailoverReplicationDataCopy extends AbstractDataCopy {
    /**
     * Configured per run only when an agent is installed; the casts below require the injected
     * bean to be a QuiescingServiceImpl.
     */
    @Autowired
    private QuiescingService quiescingService;
    @Autowired
    AwsReplicationService replicationService;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            // The same start time goes into the plugin request and into analyzeTargetObject, so
            // both refer to one instant for this run.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request.getActionItemContext().getProgressListener());
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            SourceObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            // Stopped copies are analyzed too, and the stopped flag is passed along so the
            // replication service can treat a partial copy differently.
            if (response.isSucceeded() || response.isStopped()) {
                String[] savepointUuidList = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, replicationSourceObject, actionItemContext.getSrcInfo(), response.isStopped());
                // Only the first non-null list is kept; if the context already holds savepoint
                // UUIDs, a later run does not replace them.
                if (savepointUuidList != null && actionItemContext.getTemporarySavePointUuids() == null) {
                    actionItemContext.setTemporarySavePointUuids(savepointUuidList);
                }
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Relative weight of the main copy phase; against the post-run weight of 2, the copy accounts
     * for about 98% of this item's progress.
     */
    @Override
    public int getRunWeight() {
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

    /**
     * Builds the request first, so any failure while reading job data or setting up the plugin
     * request propagates before a plugin call is made.
     */
    private RunDataCopyResponse runInternal(JobRunContext context, RunSiteRecoveryActionItemContext actionItemContext, DateTime executionStartTime, ProgressListener progressListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(actionItemContext, context, executionStartTime, progressListener);
        return runDataCopyCall(request);
    }

    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext, final JobRunContext context, final DateTime executionStartTime, final ProgressListener progressListener) throws Exception {
        // The plugin job service is chosen by the hypervisor type of the source object, taken from
        // the holder stored in the job run context.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        final SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The closure builds the plugin request; its generic return value is cast to
        // ExecuteJobRequest unchecked.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                // Listeners created below act under a system account rather than a user account.
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject replicationJobObject = gr.reattach(actionItemRunContext.getReplicationJobObject());
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                Job replicationJob = replicationJobObject.getJob();
                JobOptions jobOptions = replicationJob.getJobOptions();
                Ec2Instance sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
                Ami targetItem = InventoryUtils.get(gr, replicationJobObject.getTargetVid());
                // The target name is derived from the job type, the job's naming type, the source
                // instance name and the configured target name; the same value is shown by the
                // progress listener and passed to the plugin call.
                String targetName = jobOperationUtilityService.createTargetObjectName(replicationJob.getType(), jobOptions.getNamingType(), sourceItem.getName(), replicationJobObject.getTargetName());
                SiteRecoveryActionItemProgressListener pl = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, progressListener);
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, replicationJobObject, accountInfo);
                // One stop listener instance is shared by the quiescing service and the plugin
                // call, so a stop on the job run context reaches both.
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                // quiescing is only used when the agent is installed on the source
                boolean agentInstalled = AgentHolder.isInstalled(actionItemRunContext.getActionState(AgentHolder.class));
                // The stop listener is set before init, so quiescing already has it when it starts
                // for this action item.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(actionItemRunContext);
                }

                // The quiescing argument is null when no agent is installed, so the plugin call
                // runs without quiescing in that case.
                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, replicationJob, jobExecution, replicationJob.getJobOptions(), replicationJobObject, sourceItem, targetItem, targetName, executionStartTime, pl, customStateListener, stopListener, agentInstalled ? quiescingService : null);
            }
        });

        // The request bundles the source info, the prepared plugin request and the job service
        // that will execute it.
        return new RunDataCopyRequest().setSrcInfo(srcInfo).
                setPluginRequest(pluginJobRequest).
                setPluginJobService(pluginJobService);
    }

    /**
     * The target is applied to the last plugin job before the base class closes the call, so
     * closing sees the updated job.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    /**
     * The copy's source is the replication job object, the same one run passes to
     * analyzeTargetObject.
     */
    @Override
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }
}
