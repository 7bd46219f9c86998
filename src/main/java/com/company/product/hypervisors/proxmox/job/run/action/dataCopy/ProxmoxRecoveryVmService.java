/*
 * Builds the plugin request that runs a Proxmox VM recovery from a savepoint, without executing
 * it. preparePluginCall reattaches the source object and job execution, converts the source host
 * to a plugin DTO, selects the savepoint and, for replication sources with mapping mode ALWAYS,
 * computes NIC and VLAN mappings. It fills a VmRecoveryJobImpl with these values and wraps it,
 * together with the caller's listeners, a volatile-object listener, an event listener and a lock
 * service, in an ExecuteJobRequest. Fields such as savepointService, dataCopyProcessingService,
 * alerter and lockService are not declared here and come from AbstractRecoveryVmService, whose
 * finished-state hook is overridden below.
 */
package com.company.product.hypervisors.proxmox.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.ProxmoxVlanMappingService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to recover VMs
 */
@Service
public class ProxmoxRecoveryVmService extends AbstractRecoveryVmService {

    @Autowired private ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;
    @Autowired @Qualifier("ProxmoxNetworkService") private NetworkService networkService;
    @Autowired @Qualifier("ProxmoxRecoveryMappingResolver") private RecoveryMappingResolver mappingResolver;
    @Autowired private ProxmoxVlanMappingService vlanMappingService;

    /**
     * True only for VmRecoveryFinishedJobStateInfo instances; a null state gives false through
     * instanceof.
     */
    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
        return jobState instanceof VmRecoveryFinishedJobStateInfo;
    }

    /**
     * The progress, custom-state and stop listeners are passed through unchanged; the event,
     * volatile-object and lock handlers are created fresh on every call.
     */
    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution, SourceObject sourceObject, final VirtualMachine sourceItem,
            String savePointVid, String targetName, VirtualMachine sourceItemOfReplicationJob, boolean isNetworkTestMode,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
        // Later reads such as getJob, getJobOptions and getCustomState use these reattached
        // instances rather than the arguments passed in.
        sourceObject = gr.reattach(sourceObject);
        jobExecution = gr.reattach(jobExecution);
        final Job job = jobExecution.getJob();

        // build recovery job
        VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

        // Source info
        ProxmoxDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        // The source host serves three roles: the plugin host DTO, the lookup key for target
        // networks, and both host slots of the volatile-object listener.
        ProxmoxHost sourceHost = sourceItem.getHost();
        ProxmoxHypervisorHostInfo sourceHostInfo = proxmoxPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);

        // When fromVid returns null, a null savepoint id is passed to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // determine vNic mapping if necessary
        Map<String, String> vnicMapping = Collections.emptyMap();
        // vLan mapping
        Map<String, ProxmoxNicVlanSpec> vnicVlanMapping = Collections.emptyMap();
        // Mappings are built only when the mode is ALWAYS and a replication source VM is given;
        // otherwise both maps stay empty and the plugin receives empty mappings.
        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {
            final List<Network> availableTargetNetworks = networkService.getByHost(sourceItem.getHost());
            // Test mode picks the test-mode NIC mapping variant and is also forwarded to the VLAN
            // mapping below.
            if (isNetworkTestMode) {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(
                        job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            } else {
                vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(
                        job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
            }
            // vLan mapping
            vnicVlanMapping = vlanMappingService.buildVlanMapping(
                    null, vnicMapping, availableTargetNetworks,
                    dataCopyProcessingService.createNicToNetworkMappingRule(job.getJobOptions(), sourceItemOfReplicationJob, mappingResolver), isNetworkTestMode);
        }
        // Both maps go to the plugin together, so the VLAN map is built from the same NIC map it
        // accompanies.
        VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping, vnicVlanMapping);

        // The converted start time feeds both the DateTime field and the English formatted string,
        // so the two always describe the same instant.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Each call gets a new random UUID, so repeated calls for one job give distinct plugin job
        // ids; power-on and MAC generation are always off.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceHostInfo(sourceHostInfo)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()), sourceItem.isClustered())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint() != null ? spSelectionResult.getSavepoint().getUuid() : null)
                .setLastSavepointUuid(sourceItem.getLastSavepointUuid())
                .setPowerVmOn(false)
                .setGenerateMac(false)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));

        // custom state
        pluginJob.setCustomState(sourceObject.getCustomState());

        // finalize job plugin request
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The source discovery item and host fill both of their paired slots, with null in each
        // companion argument.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job,
                sourceDi, null,
                sourceDi, null,
                sourceHost, null,
                sourceHost, null,
                activity);
        // Events are tagged with the given activity and the job-execution source, and carry the
        // target name.
        PluginEventListener jel = new ProxmoxJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject,
                null, null, targetName, null, null);

        // lock
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        // The request bundles the plugin job with all listeners and the lock service, which locks
        // on behalf of this job for the recovery-run reason.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

}
