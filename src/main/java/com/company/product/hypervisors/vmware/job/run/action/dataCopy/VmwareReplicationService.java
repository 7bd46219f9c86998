package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Builds the plugin requests of VMware replication (VM to VM, and from backups) and accounts
 * the replica and its recovery points after a run.
 */
@Service
public class VmwareReplicationService extends AbstractReplicationService {

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private VmwareTransporterVmResolver vmwareTransporterVmResolver;

    @Autowired
    @Qualifier("VmwareReplicationMappingResolver")
    private ReplicationMappingResolver mappingResolver;

    /**
     * Accounts the replica that the run reported, and the recovery points it created on it.
     *
     * @return the uuids of the recovery points created; null when the run created none
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject,
            SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof VmReplicationFinishedJobStateInfo)) {
            return null;
        }
        VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;
        if (finishedJob.getReplicaVm() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
        String[] savepointUuids = null;
        try {
            SourceObject localObject = gr.reattach(sourceObject);
            VirtualMachine targetItem = InventoryUtils.get(gr, localObject.getTargetVid());
            // the replica is accounted in the datacenter of the current replica, else of the target
            final String targetVid = targetItem != null && targetItem.getHost() != null
                    ? InventoryTypeService.toVid(targetItem.getHost()) : localObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    DatacenterAware targetLu = InventoryUtils.getExisting(gr, targetVid);
                    return (T) new AccountVirtualMachineRequest(finishedJob.getReplicaVm().getIdentifier(), targetLu.getDatacenter());
                }
            });
            accountRequest.setReplica(finishedJob.getSavepointUuid() != null);
            try {
                AccountVirtualMachineResponse response = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                if (response.getVm() != null) {
                    targetItem = gr.reattach(response.getVm());
                    localObject.setTargetVid(InventoryTypeService.toVid(targetItem));
                    gr.save(localObject);
                }
            } catch (Exception e) {
                if (targetItem == null) {
                    throw e;
                }
                alerter.error(e);
            }

            if (targetItem != null && finishedJob.getSavepointUuid() != null) {
                targetItem.setIsReplica(true);
                gr.save(targetItem);
                DateTime created = finishedJob.getCreatedSnapshotTime() != null ? finishedJob.getCreatedSnapshotTime() : executionStartTime;
                virtualMachineService.addSavepoint(targetItem, finishedJob.getSavepointUuid(), created);
                savepointUuids = finishedJob.getSavepointUuid();
                if (Boolean.TRUE.equals(localObject.getDataConsistencyCheckEnabled())) {
                    localObject.setDataConsistencyCheckEnabled(false);
                    gr.save(localObject);
                }
            }

            if (localObject.getTargetVid() == null) {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
            }
            final SourceObject finalObject = localObject;
            gr.write(() -> {
                SourceObject so = gr.reattach(finalObject);
                so.applyEditChanges();
                gr.save(so);
            });
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
        return savepointUuids;
    }

    /**
     * Copies the current replica into the plugin job; a missing job or replica leaves it as it is.
     */
    @Override
    public void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        if (pluginJob == null) {
            return;
        }
        sourceObject = gr.reattach(sourceObject);
        VirtualMachine vm = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (vm == null) {
            return;
        }
        JobObjectInfo target = new JobObjectInfo(vm.getMorId(), vm.getName());
        if (pluginJob instanceof VmReplicationJobImpl) {
            ((VmReplicationJobImpl) pluginJob).setTargetVm(target);
        } else if (pluginJob instanceof BackupReplicationJobImpl) {
            ((BackupReplicationJobImpl) pluginJob).setTargetVm(target);
        }
    }

    /**
     * Builds the plugin request of a VM to VM replication; the call must run in a transaction.
     *
     * @param siteRecoveryJobOptions the options of the site recovery job that runs the replication; null otherwise
     */
    public ExecuteJobRequest prepareReplicationPluginCall(EventConstants.ACTIVITY activity, DateTime startTime, Job replicationJob,
            JobExecution jobExecution, JobOptions jobOptions, JobOptions siteRecoveryJobOptions, JobObject sourceObject,
            VirtualMachine sourceItem, String targetName, TransporterHost sourceTransporter, TransporterHost targetTransporter,
            int disksToProcess, boolean isNetworkTestMode, boolean skipSwap, boolean skipUnusedBlocks,
            JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
            boolean resetHypervisorBeforeRun, JobProgressListener progressListener, JobCustomStateListener customStateListener,
            JobStopListener stopListener, Long bandwidthLimit, boolean useAppAware, boolean appAwareIgnoreErrors,
            boolean convertToThinDisk, boolean realtimeReplication) throws Exception {
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        sourceItem = gr.reattach(sourceItem);
        Job currentJob = jobExecution.getJob();

        VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        Identifiable targetLu = replicaItem != null && replicaItem.getHost() != null
                ? replicaItem.getHost() : InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        TransporterHostInfo sourceTransporterInfo = sourceTransportInfo(sourceDi, sourceTransporter);
        TransporterHostInfo targetTransporterInfo = targetTransportInfo(targetDi, targetTransporter);

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(sourceObject, sourceItem, mappingResolver);
        List<Network> availableTargetNetworks = targetLu instanceof EsxHost ? new ArrayList<>(((EsxHost) targetLu).getNetworks()) : new ArrayList<>();
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForReplicationWithSiteRecoveryOverrides(jobOptions,
                siteRecoveryJobOptions, sourceItem, sourceObject, mappingResolver, availableTargetNetworks, isNetworkTestMode);

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        VmReplicationJobImpl pluginJob = new VmReplicationJobImpl()
                .setName(currentJob.getName())
                .setUuid(UUID.randomUUID().toString())
                .setInitialAnnotation(annotation())
                .setJobStartDate(jobStart)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceHostInfo(vmwarePluginDtoHelperService.toPluginType(VmwareUtils.toHostInfo(gr, sourceDi)))
                .setTargetHostInfo(targetHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
                .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getMorId(), replicaItem.getName()))
                .setTargetVmName(targetName)
                .setVmMappingInfo(new VmReplicationMappingInfo().setDatastoreUuid(mappingResolver.resolveConfigFileTargetStorage(sourceObject)))
                .setVdiskMapping(vdiskMapping)
                .setVnicMapping(vnicMapping)
                .setLastSavepointUuid(replicaItem == null ? null : replicaItem.getLastSavepointUuid())
                .setUseAppAwareProcessing(useAppAware)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false))
                .setEncryptData(isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem))
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setConvertToThinDisk(convertToThinDisk || JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()))
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setNetworkTestMode(isNetworkTestMode);
        pluginJob.setCustomState(sourceObject.getCustomState());

        return request(pluginJob, activity, currentJob, jobExecution, sourceObject, sourceDi, targetDi, sourceTransporter, targetTransporter,
                targetName, null, progressListener, customStateListener, stopListener);
    }

    /**
     * Builds the plugin request of a replication from a backup; the call must run in a
     * transaction.
     */
    public ExecuteJobRequest prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY activity, DateTime startTime, Job replicationJob,
            JobExecution currentJobExecution, JobObject sourceObject, BackupObject sourceItem, String targetName,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, int disksToProcess,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener,
            Long bandwidthLimit) throws Exception {
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        currentJobExecution = gr.reattach(currentJobExecution);
        sourceItem = gr.reattach(sourceItem);
        Job currentJob = currentJobExecution.getJob();

        VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        Identifiable targetLu = replicaItem != null && replicaItem.getHost() != null
                ? replicaItem.getHost() : InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        VmwareTransporterHostInfo targetTransporterInfo = targetTransportInfo(targetDi, targetTransporter);

        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);
        BackupRepository repository = sourceItem.getRepository();
        if (repository.isFederatedRepository()) {
            repository = gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
        }
        JobOptions jobOptions = replicationJob.getJobOptions();

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(replicationJob, sourceObject, activity,
                spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject, spSelectionResult, mappingResolver);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(mappingResolver.resolveConfigFileTargetStorage(sourceObject),
                null, vdiskMapping, vnicMapping);

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(),
                jobOptions.getEncryptionPasswordId());
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(replicationJob, sourceItem, describe(replicationJob.getHvType())));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(currentJob, sourceItem, sourceTransporter, targetTransporter);
        }

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl()
                .setName(currentJob.getName())
                .setUuid(UUID.randomUUID().toString())
                .setInitialAnnotation(annotation())
                .setJobStartDate(jobStart)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetHostInfo(targetHostInfo)
                .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getMorId(), replicaItem.getName()))
                .setTargetVmName(targetName)
                .setMappingInfo(mappingInfo)
                .setLastSavepointUuid(replicaItem == null ? null : replicaItem.getLastSavepointUuid())
                .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
                .setEncryptData(isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem))
                .setConvertToThinDisk(JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        pluginJob.setCustomState(sourceObject.getCustomState());

        return request(pluginJob, activity, currentJob, currentJobExecution, sourceObject, null, targetDi, sourceTransporter, targetTransporter,
                targetName, InventoryTypeService.toVid(repository), progressListener, customStateListener, stopListener);
    }

    private static String annotation() {
        return Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
    }

    /**
     * The source transporter with the proxy transporter of the source discovery item, if any.
     */
    private TransporterHostInfo sourceTransportInfo(VmwareDiscoveryItem sourceDi, TransporterHost sourceTransporter) throws Exception {
        TransporterHostInfo info = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        TransporterHost proxy = VmwareUtils.getProxyTransporter(gr, sourceDi);
        if (info != null && proxy != null) {
            info.setTransporterHostProxyInfo(proxy.toTransporterHostProxyInfo());
        }
        return info;
    }

    /**
     * The target transporter with the VM it runs as (for hot add) and the proxy transporter of the
     * target discovery item, if any; null without a target transporter.
     */
    private VmwareTransporterHostInfo targetTransportInfo(VmwareDiscoveryItem targetDi, TransporterHost targetTransporter) throws Exception {
        if (targetTransporter == null) {
            return null;
        }
        ResolveTransporterVmResponse vmResponse = vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter);
        VmwareTransporterHostInfo info = vmwarePluginDtoHelperService.toPluginType(targetTransporter, vmResponse.getHostInfo(),
                vmResponse.getVirtualMachine());
        TransporterHost proxy = VmwareUtils.getProxyTransporter(gr, targetDi);
        if (info != null && proxy != null) {
            info.setTransporterHostProxyInfo(proxy.toTransporterHostProxyInfo());
        }
        return info;
    }

    private ExecuteJobRequest request(com.company.product.api.plugin.features.job.model.Job pluginJob, EventConstants.ACTIVITY activity,
            Job currentJob, JobExecution jobExecution, SourceObject sourceObject, VmwareDiscoveryItem sourceDi, VmwareDiscoveryItem targetDi,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, String targetName, String sourceStorageVid,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener) {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo,
                currentJob, sourceDi, targetDi, sourceDi, targetDi, activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, currentJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName,
                sourceStorageVid, null);
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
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
