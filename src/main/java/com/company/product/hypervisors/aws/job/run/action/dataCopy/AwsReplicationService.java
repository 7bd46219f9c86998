package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJobImpl;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replicates EC2 instances to replica AMIs (site recovery failover and failback) and accounts the
 * AMIs and their recovery points.
 */
@Service
public class AwsReplicationService extends AbstractReplicationService {

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Only builds the plugin request: the replication job, listeners and lock service. The replica
     * goes to the region of the existing target AMI, else to the target region of the source
     * object; a known target AMI is named so that it is updated rather than made again.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, Job job, JobExecution jobExecution, JobOptions jobOptions,
            SourceObject sourceObject, Ec2Instance sourceItem, Ami targetItem, String targetName, DateTime executionStartTime,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener,
            QuiescingService quiescingService) throws Exception {
        job = gr.reattach(job);
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        Ec2Instance source = gr.reattach(sourceItem);
        Ami target = targetItem == null ? null : gr.reattach(targetItem);
        Region targetRegion = target != null ? target.getRegion() : resolveTargetRegion(sourceObject, source);

        AwsEc2ReplicationJobImpl pluginJob = new AwsEc2ReplicationJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(executionStartTime, job.resolveTimezone()))
                .setSourceAccountInfo(AwsPluginJobSupport.toAccountInfo(source.getRegion()))
                .setTargetAccountInfo(AwsPluginJobSupport.toAccountInfo(targetRegion))
                .setSourceVm(new Ec2InstanceInfo(source.getInstanceId(), source.getName()))
                .setTargetAmiName(targetName)
                .setQuiescing(quiescingService != null);
        pluginJob.setTargetAmi(target == null ? null : new Ec2AmiInfo(target.getAmiId()));
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(stopListener)
                .setJobEventListener(AwsPluginJobSupport.createEventListener(integrationLocatorService, alerter, accountInfo, activity, job,
                        jobExecution, sourceObject, targetName))
                .setLockService(pluginLockService)
                .setQuiescingService(quiescingService);
    }

    /**
     * Accounts the replica AMI that the plugin reported in the target region, makes it the target
     * of the source object and accounts its recovery points. Returns the uuids of the savepoints
     * made, or null when the replication did not finish or a stopped run made no AMI.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, final SourceObject sourceObject,
            SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo)) {
            return null;
        }
        final AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
        if (finishedJob.getAmiId() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
        try {
            final Object[] info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    SourceObject local = gr.reattach(sourceObject);
                    Ec2Instance source = InventoryUtils.getExisting(gr, local.getSourceVid());
                    Ami existing = local.getTargetVid() == null ? null : InventoryUtils.get(gr, local.getTargetVid());
                    Region region = existing != null ? existing.getRegion() : resolveTargetRegion(local, source);
                    // load the discovery item while the session is open
                    region.getDiscoveryItem().getId();
                    return (T) new Object[] {region, source.getInstanceType()};
                }
            });
            Region region = (Region) info[0];

            Ami ami = awsDiscoveryService.accountAmi(new AccountAmiRequest().setDi(region.getDiscoveryItem()).setRegionUuid(region.getUuid())
                    .setAmiId(finishedJob.getAmiId()).setReplicaUuid(finishedJob.getReplicaUuid())).getAmi();
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(InventoryTypeService.toVid(ami));
                gr.save(local);
            });
            awsDiscoveryService.accountSavepoints(new AccountSavepointsRequest().setDi(region.getDiscoveryItem()).setRegionId(region.getUuid())
                    .setAmi(ami).setReplicaUuid(finishedJob.getReplicaUuid()).setInstanceType((String) info[1]));
            return finishedJob.getSavepointUuid();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Names the AMI that the source object now targets on the last plugin job, so that closing the
     * job keeps it. Does nothing without a plugin job, a target, or when the target is gone.
     */
    @Override
    public void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        if (!(pluginJob instanceof AwsEc2ReplicationJob)) {
            return;
        }
        SourceObject local = gr.reattach(sourceObject);
        if (local.getTargetVid() == null) {
            return;
        }
        Object target = InventoryUtils.get(gr, local.getTargetVid());
        if (target instanceof Ami) {
            ((AwsEc2ReplicationJob) pluginJob).setTargetAmi(new Ec2AmiInfo(((Ami) target).getAmiId()));
        }
    }

    /**
     * The region set as the source object's target, else the source instance's own region.
     */
    private Region resolveTargetRegion(SourceObject sourceObject, Ec2Instance source) {
        if (sourceObject.getTargetLuVid() != null) {
            Object targetLu = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            if (targetLu instanceof Region) {
                return (Region) targetLu;
            }
        }
        return source.getRegion();
    }
}
