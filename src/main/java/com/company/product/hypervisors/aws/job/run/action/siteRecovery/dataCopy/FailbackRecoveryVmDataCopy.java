/*
 * Recovers an AWS VM during site-recovery failback from the temporary AMI named in the action item
 * context. Inside gr.readAndReturn it gathers the job, execution, site-recovery object, AMI,
 * target name and key pair name, and lets the recovery VM service build the plugin job request.
 * That request goes with the source hypervisor's plugin job service to the inherited data copy
 * call, and the copy result becomes the action-item response. When the run succeeds or is stopped,
 * the copy result is analyzed into an EC2 instance and handed to discovery as a volatile object.
 * Any throwable becomes a failed response instead of propagating.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.inventory.core.InventoryUtils;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container create a new instance for each lookup of this bean
 * name.
 */
@Component("SiteRecoveryAwsFailbackRecoveryVmDataCopy")
@Scope("prototype")
public class FailbackRecoveryVmDataCopy extends AbstractDataCopy {

    @Autowired
    private AwsRecoveryVmService recoveryVmService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;


    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();
            // The plugin holder comes from the run's action state and supplies the job service
            // matching the source object's hypervisor type.
            HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            // The closure returns the plugin request built by preparePluginCall, cast unchecked to
            // the generic type requested by readAndReturn.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    // The job and the site-recovery object are reattached before their options,
                    // names and mappings are read.
                    Job job = gr.reattach(context.getJob());
                    JobOptions jobOptions = job.getJobOptions();
                    JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                    SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                    String sourceAmiVid = request.getActionItemContext().getTemporaryAmiVid();
                    String savePointVid = null;
                    // If no AMI exists for the temporary vid, sourceItem is null and getName below
                    // throws. The outer catch then returns a failed response that can be retried.
                    Ami sourceItem = (Ami) InventoryUtils.getExisting(gr, sourceAmiVid);

                    // The target name is derived from the job type, the job's naming type, the AMI
                    // name and the target name configured on the site-recovery object.
                    String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), actionObject.getTargetName());
                    String targetInstanceType = actionObject.getTargetInstanceType();
    
                    String targetKeyPairName = null;
                    // The key pair name is only looked up when a key pair vid is set. It stays
                    // null both when no vid is set and when inventory has no object for the vid.
                    if (actionObject.getTargetKeyPairVid() != null) {
                        Identifiable targetKeypair = (Identifiable) InventoryUtils.get(gr, actionObject.getTargetKeyPairVid());
                        targetKeyPairName = (targetKeypair != null) ? targetKeypair.getName() : null;
                    }

                    // Progress is reported under the source AMI name and the target name, and is
                    // forwarded to the action item context's own progress listener.
                    SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter,
                            runAsService, sourceItem.getName(),  targetName, accountInfo, request.getActionItemContext().getProgressListener());

                    SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr,
                            actionObject, accountInfo);

                    // The stop listener is built from the same job run context the request
                    // carries.
                    SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());

                    return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime, jobExecution, actionObject,
                            sourceItem, savePointVid,  actionObject.getComponentMappings(), targetInstanceType, targetKeyPairName,
                            processListener, customStateListener, stopListener);
                }
            });

            // actually running the job
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
            // runDataCopyCall is inherited from AbstractDataCopy and runs the plugin request with
            // the given plugin job service.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analyzed as well as successful ones, and the stopped flag is passed
            // along to analyzeTargetObject.
            if (response.isSucceeded() || response.isStopped()) {
                Ec2Instance newInstance = (Ec2Instance) recoveryVmService.analyzeTargetObject(runDataCopyResponse, request.getSiteRecoveryObject(), srcInfo, response.isStopped());
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(newInstance);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Retry is allowed for every throwable except a JobActionException whose isCanRetry is
            // false. For example, a NullPointerException gives canRetry true.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight() {
        // The run phase weighs 100 against 2 for the post-run phase, so it counts 50 times as
        // much.
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }
}
