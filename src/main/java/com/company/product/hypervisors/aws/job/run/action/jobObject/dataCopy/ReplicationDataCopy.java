package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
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
 * The replication of an EC2 instance into an AMI through the AWS plugin; the AMI and its
 * savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "AwsReplicationDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    private AwsReplicationService replicationService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(createDataCopyRequest(jobObjectRunContext, request.getParentContext(),
                    executionStartTime, request));
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            if (response.isOk() || response.isStopped()) {
                replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext, JobRunContext context, DateTime executionStartTime,
                                                     RunJobObjectActionRequest request) throws Exception {
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        JobStopListener stopListener = getPluginStopListener();
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                Job job = gr.reattach(context.getJob());
                JobOptions jobOptions = job.getJobOptions();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                JobObject jobObject = gr.reattach((JobObject) jobObjectRunContext.getSourceObject());
                Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                Ami targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
                String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName,
                        accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                boolean agentInstalled = AgentHolder.isInstalled(jobObjectRunContext.getActionState(AgentHolder.class));
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }
                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution, jobOptions, jobObject, sourceItem,
                        targetItem, targetName, executionStartTime, progressListener, customStateListener, stopListener,
                        agentInstalled ? quiescingService : null);
            }
        });
        return new RunDataCopyRequest()
                .setSrcInfo(jobObjectRunContext.getSrcInfo())
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(holder.getJobService(jobObjectRunContext.getSrcInfo().getHvType()))
                .setContext(jobObjectRunContext);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
