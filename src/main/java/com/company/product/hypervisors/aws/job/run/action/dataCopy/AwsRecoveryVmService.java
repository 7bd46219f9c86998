package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJobImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Launches EC2 instances from replica AMIs (site recovery failover and failback) and accounts the
 * instances launched.
 */
@Service
public class AwsRecoveryVmService extends AbstractRecoveryVmService {

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobStateInfo) {
        return jobStateInfo instanceof AwsEc2InstanceRecoveryFinishedJobStateInfo;
    }

    /**
     * Only builds the plugin request: the recovery job, listeners and lock service. The instance is
     * launched in the AMI's account and region, from the savepoint given (the latest one when
     * none is). Component mappings name no disks on AWS, so they are not passed on.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution,
            SourceObject sourceObject, Ami sourceItem, String savePointVid, List<? extends ComponentMapping> componentMappings,
            String targetInstanceType, String targetKeyPairName, JobProgressListener progressListener,
            JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        final Job job = jobExecution.getJob();
        Ami ami = gr.reattach(sourceItem);
        Region region = ami.getRegion();

        Savepoint savepoint = null;
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        if (spInfo != null) {
            savepoint = gr.get(Savepoint.class, spInfo.getTwo());
        }
        if (savepoint == null) {
            savepoint = ami.getLastSavepoint();
        }

        String targetName = sourceObject.getTargetName() != null ? sourceObject.getTargetName() : ami.getName();
        AwsEc2InstanceRecoveryJobImpl pluginJob = new AwsEc2InstanceRecoveryJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(startTime, job.resolveTimezone()))
                .setAccountInfo(AwsPluginJobSupport.toAccountInfo(region))
                .setSourceAmi(new Ec2AmiInfo(ami.getAmiId()))
                .setSourceSavepointIdentifier(savepoint == null ? null : savepoint.getUuid())
                .setTargetInstanceName(targetName)
                .setTargetInstanceType(targetInstanceType)
                .setTargetKeyPairName(targetKeyPairName);
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(stopListener)
                .setJobEventListener(AwsPluginJobSupport.createEventListener(integrationLocatorService, alerter, accountInfo, activity, job,
                        jobExecution, sourceObject, targetName))
                .setLockService(pluginLockService);
    }

    /**
     * Accounts the instance that the plugin launched in the region of the source AMI and makes it
     * the target of the source object. Returns null when the recovery did not finish, was stopped
     * before an instance was launched, or launched none.
     */
    @Override
    public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, final SourceObject sourceObject,
            SourceObjectInfo sourceInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!isVmRecoveryFinishedJobStateInfo(lastJobState)) {
            return null;
        }
        final String instanceId = ((AwsEc2InstanceRecoveryFinishedJobStateInfo) lastJobState).getRecoveredInstanceId();
        if (instanceId == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.recovery.no.vm", sourceInfo.getName()));
        }
        try {
            AccountInstanceRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    SourceObject local = gr.reattach(sourceObject);
                    Region region = resolveRegion(local);
                    // load the discovery item while the session is open
                    region.getDiscoveryItem().getId();
                    return (T) new AccountInstanceRequest().setDi(region.getDiscoveryItem()).setRegionUuid(region.getUuid())
                            .setInstanceId(instanceId);
                }
            });
            final Ec2Instance instance = awsDiscoveryService.accountInstance(accountRequest).getEc2Instance();
            if (instance == null) {
                return null;
            }
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(InventoryTypeService.toVid(instance));
                local.applyEditChanges();
                gr.save(local);
            });
            return instance;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * The region to launch in: that of a source AMI, else the target set on the source object, else
     * that of the instance that a failback starts from.
     */
    private Region resolveRegion(SourceObject sourceObject) {
        Object source = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if (source instanceof Ami) {
            return ((Ami) source).getRegion();
        }
        if (sourceObject.getTargetLuVid() != null) {
            Object targetLu = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            if (targetLu instanceof Region) {
                return (Region) targetLu;
            }
        }
        return source instanceof Ec2Instance ? ((Ec2Instance) source).getRegion() : ((Ami) source).getRegion();
    }
}
