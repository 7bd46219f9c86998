package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Builds the plugin request for recovering a VMware VM (a replica) from one of its recovery
 * points, with listeners and a lock service bound to the job.
 */
@Service
public class VmwareRecoveryVmService extends AbstractRecoveryVmService {

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * The recovery's own finished report, or any final report of a recovery that succeeded.
     */
    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(final JobStateInfo jobState) {
        return jobState instanceof VmRecoveryFinishedJobStateInfo
                || (jobState instanceof FinishedJobStateInfo
                        && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobState.getState());
    }

    /**
     * The call must run in a transaction: the source object, the execution and the VM are read
     * with their relations.
     *
     * @param sourceItemOfReplicationJob the source VM of the replication job, for network mapping
     *                                   of a failover; null otherwise
     * @param realtimeReplica            whether the VM is a replica kept by real-time replication
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity,
            DateTime startTime,
            JobExecution jobExecution,
            SourceObject sourceObject,
            VirtualMachine sourceItem,
            String savePointVid,
            String targetName,
            VirtualMachine sourceItemOfReplicationJob,
            boolean isNetworkTestMode,
            JobProgressListener progressListener,
            JobCustomStateListener customStateListener,
            JobStopListener stopListener,
            boolean realtimeReplica) throws Exception {
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        sourceItem = gr.reattach(sourceItem);

        Job job = jobExecution.getJob();

        // source
        VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        EsxHost sourceHost = sourceItem.getHost();
        VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(VmwareUtils.toHostInfo(gr, sourceDi));

        // select the recovery point to go back to
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        failIfSelectedRecoveryPointUnavailable(job, sourceItem, savePointVid, spSelectionResult);

        // vnic mapping: a failover connects the NICs to the networks that the job maps them to
        Map<String, String> vnicMapping = Collections.emptyMap();
        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())
                && sourceItemOfReplicationJob != null) {
            List<Network> availableTargetNetworks = new ArrayList<>(sourceHost.getNetworks());
            if (isNetworkTestMode) {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(),
                        sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            } else {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job.getJobOptions(),
                        sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            }
        }

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceHostInfo(sourceHostInfo)
                .setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
                .setMappingInfo(new VmRecoveryMappingInfo(vnicMapping))
                .setTargetVmName(targetName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setLastSavepointUuid(sourceItem.getLastSavepointUuid())
                .setPowerVmOn(false)
                .setRealtimeReplica(realtimeReplica)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                job,
                sourceDi,
                null,
                null,
                null,
                activity);

        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                job,
                jobExecution,
                sourceObject,
                null,
                null,
                targetName,
                null,
                null);

        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        return new ExecuteJobRequest().setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }
}
