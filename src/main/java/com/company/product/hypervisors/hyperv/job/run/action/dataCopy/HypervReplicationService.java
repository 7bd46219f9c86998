/*
 * Prepares Hyper-V replication plugin runs and records their results in inventory. There are two
 * sources: a live virtual machine and a backup object. Each prepare method reattaches its entities
 * and picks the target host, preferring the existing replica's host over the configured target
 * host. It then resolves transporters, proxies, relays, and disk and NIC mappings, and packs a
 * plugin job with its listeners and a lock service into an ExecuteJobRequest. After a run,
 * analyzeTargetObject reads the last plugin state, accounts the replica VM and its savepoints
 * through discovery, and returns the savepoint UUIDs. applyTargetToLastPluginJob copies the
 * recorded replica back onto a plugin job. The relay helpers delegate to
 * DirectConnectRelayResolver.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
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
import com.company.product.services.transporter.core.DirectConnectRelayResolver;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Every entity passed in is reattached to the `gr` session before use, so
 * callers may hand over detached objects from earlier transactions.
 */
@Service
public class HypervReplicationService extends AbstractReplicationService {

    /**
     * Used only on the backup path. It selects the savepoint whose repository, mappings and
     * encryption settings drive the run.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Accounts the replica VM and its savepoints after a run, so that inventory reflects what the
     * plugin created on the target host.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    private HypervPluginDtoHelperService hypervPluginDtoHelperService;

    /**
     * Resolves per-source-object disk, NIC and config-file storage targets. Both prepare methods
     * share it, and it is also passed into the dataCopyProcessingService mapping builders.
     */
    @Autowired
    @Qualifier("HypervReplicationMappingResolver")
    private ReplicationMappingResolver mappingResolver;

    /**
     * Supplies the networks available on the chosen target host. These are the candidates for NIC
     * mapping on the live VM path.
     */
    @Autowired
    private NetworkService networkService;

    /**
     * Handed to DirectConnectRelayResolver so it can look up transporters when deciding on relays.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Returns the savepoint UUIDs reported by the last plugin state, or null. Null comes back when
     * that state is not a replication-finished state, when the run was stopped before a replica
     * existed, or when no savepoints were reported. Its errors are raised as JobRunnerException: a
     * missing replica on an unstopped run, or a missing target vid after accounting. Any failure
     * while accounting is also wrapped in JobRunnerException.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        String[] savePointUuidList = null;
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState instanceof VmReplicationFinishedJobStateInfo) {
            VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;
            // A finished state with no replica VM counts as an error only when the run was not
            // stopped. A stopped run simply yields null.
            if (finishedJob.getReplicaVm() == null) {
                if (wasStopped) {
                    return null;
                }
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }

            // The reattached instance replaces the parameter, so every later save and read in this
            // method works on the session-bound object.
            sourceObject = gr.reattach(sourceObject);

            try {
                // Chooses the host on which to look for the replica. It takes the host of the
                // already known target VM if there is one, otherwise the configured target host
                // vid. For example, after a first run sets targetVid, later runs account on that
                // VM's host even if the target LU setting changed.
                VirtualMachine targetVm = sourceObject.getTargetVid() != null ? InventoryUtils.getExisting(gr, sourceObject.getTargetVid()) : null;
                final String targetVid = targetVm != null ? InventoryTypeService.toVid(targetVm.getHost()) : sourceObject.getTargetLuVid();
                // The read closure resolves the host and builds the discovery request inside a
                // read transaction. It casts the resolved item to HypervHost, so targetVid must
                // name a Hyper-V host.
                AccountVirtualMachineRequest replicaAccountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        DiscoveryItemAware targetLu = InventoryUtils.getExisting(gr, targetVid);
                        HypervDiscoveryItem di = ((DiscoveryItemAware<HypervDiscoveryItem>) targetLu).getDiscoveryItem();

                        JobObjectInfo joi = finishedJob.getReplicaVm();
                        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(joi.getIdentifier(), gr, (HypervHost) targetLu);
                        return (T) new AccountVirtualMachineRequest(hypervVm, di, (HypervHost) targetLu);
                    }
                });
                
                // Remembers the replica currently in inventory, which is null on a first run. If
                // discovery fails, this item serves as the fallback.
                VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
                try {
                    // Sets the replica flag on the discovery request only when the plugin reported
                    // savepoint UUIDs.
                    replicaAccountRequest.setReplica(finishedJob.getSavepointUuid() != null);
                    AccountVirtualMachineResponse replicaAccountResponse = hypervDiscoveryService.accountVirtualMachine(replicaAccountRequest);

                    VirtualMachine updatedVm = replicaAccountResponse.getVm();
                    // When discovery returns a VM, the source object is repointed to it and saved.
                    // Later steps then use this fresh VM rather than the earlier inventory item.
                    if (updatedVm != null) {
                        updatedVm = gr.reattach(updatedVm);
                        sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                        gr.save(sourceObject);
                        targetItem = updatedVm;
                    }
                } catch (HypervDiscoveryServiceException e) {
                    // A discovery failure is fatal only when there is no known replica to fall
                    // back on. With an existing replica, the error is sent to the alerter and
                    // processing continues with the old item. A rethrown exception is then wrapped
                    // by the outer catch.
                    if (targetItem == null) {
                        throw e;
                    } else {
                        alerter.error(e);
                    }
                }

                // Savepoint bookkeeping runs only when a replica item is known and the plugin
                // reported savepoints. Otherwise the method returns null, even after a successful
                // accounting.
                if (targetItem != null && finishedJob.getSavepointUuid() != null) {
                    targetItem.setIsReplica(true);
                    gr.save(targetItem);

                    // Uses the snapshot time reported by the plugin when present. Otherwise it
                    // falls back to the execution start time, so savepoints are always given a
                    // timestamp.
                    DateTime createdSnapshotTime = executionStartTime;
                    if (finishedJob.getCreatedSnapshotTime() != null) {
                        createdSnapshotTime = finishedJob.getCreatedSnapshotTime();
                    }

                    AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), createdSnapshotTime);
                    hypervDiscoveryService.accountSavepoints(request);

                    savePointUuidList = finishedJob.getSavepointUuid();

                    // Clears the consistency-check flag once savepoints have been accounted.
                    // prepareReplicationPluginCall reads this flag to decide on
                    // checkSkipUnusedBlocks, so after this the check is no longer requested.
                    if(sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                        sourceObject.setDataConsistencyCheckEnabled(false);
                        gr.save(sourceObject);
                    }
                }
            } catch (Throwable t) {
                // Any Throwable from the accounting block, including a
                // HypervDiscoveryServiceException rethrown above, leaves the method as a
                // JobRunnerException.
                throw new JobRunnerException(t);
            }
            // A target vid must exist by now. Pending edit changes on the source object are then
            // applied and saved in a separate write transaction.
            if (sourceObject.getTargetVid() != null) {
                try {
                    // The lambda needs an effectively final reference, and sourceObject was
                    // reassigned earlier.
                    SourceObject finalSourceObject = sourceObject;
                    gr.write(() -> {
                        SourceObject so = gr.reattach(finalSourceObject);
                        so.applyEditChanges();
                        gr.save(so);
                    });
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
            } else {
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
            }
        }
        // This is still null unless the savepoint branch ran.
        return savePointUuidList;
    }

    /**
     * Writes the replica recorded on the source object into the plugin job's target VM. A null
     * job, a missing target vid or a vid that no longer resolves leaves the job unchanged.
     */
    @Override
    public void applyTargetToLastPluginJob(Job pluginJob, SourceObject sourceObject) {
        if (pluginJob == null) {
            return;
        }

        sourceObject = gr.reattach(sourceObject);

        if (sourceObject.getTargetVid() != null) {
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                // Any job that is not a VmReplicationJobImpl is cast to BackupReplicationJobImpl.
                // Only those two job types are expected here.
                if (pluginJob instanceof VmReplicationJobImpl) {
                    ((VmReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                } else {
                    ((BackupReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
    }

    /**
     * Builds the plugin request for replicating a live VM. The target side starts from the
     * configured target host and is overridden by the existing replica's host when a replica is
     * known. The relays, NIC networks and proxies are chosen to match that host.
     * siteRecoveryJobOptions may be null.
     */
    public ExecuteJobRequest prepareReplicationPluginCall(
            EventConstants.ACTIVITY activity,
            DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob, JobExecution jobExecution, JobOptions jobOptions,@N JobOptions siteRecoveryJobOptions,
            SourceObject sourceObject, VirtualMachine sourceItem,
            String targetName,
            TransporterHost sourceTransporter, TransporterHost targetTransporter,
            int disksToProcess,
            boolean isNetworkTestMode, boolean skipSwap, boolean skipUnusedBlocks, JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction, boolean resetHypervisorBeforeRun,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener,
            Long bandwidthLimit,
            QuiescingService quiescingService, boolean useAppAware, boolean appAwareIgnoreErrors) throws Exception {

        // Reassigning the parameters to their reattached copies keeps lazy associations, such as
        // jobExecution.getJob(), readable in this session.
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        jobOptions = gr.reattach(jobOptions);

        // The execution's job names the plugin job and owns locks and events. replicationJob
        // supplies the timezone and the network acceleration setting.
        com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();

        VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();

        HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        HypervHost sourceHost = sourceItem.getHost();
        HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
        // This is the proxy transporter tied to the source host's discovery item, and it may be
        // null. It feeds both the source transporter's proxy info and the relay resolution.
        TransporterHost sProxyTransporter = HypervUtils.getProxyTransporter(gr, sourceDi);
        // The configured target host must exist, because getExisting is used here. Its discovery
        // item and proxy are the defaults for the target side.
        HypervHost targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());

        HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);
        TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, targetDi);

        TransporterHostInfo targetTransporterInfo = null;
        TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);

        // The target transporter is optional. Without it, no target transporter info is sent and
        // no target proxy info can be attached.
        if (targetTransporter != null) {
            targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
        }

        if (sProxyTransporter != null) {
            sourceTransporterInfo.setTransporterHostProxyInfo(sProxyTransporter.toTransporterHostProxyInfo());
        }

        // The replica from an earlier run, or null on a first run. When it resolves to host info,
        // that host replaces the configured target for both the host info and the target proxy.
        VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        HypervDiscoveryItem replicaDi = replicaItem == null ? null : replicaItem.getDiscoveryItem();
        TargetHostInfo replicaHostInfo = replicaItem == null ? null : hypervPluginDtoHelperService.toPluginTargetHostType(replicaDi, replicaItem.getHost(), gr);
        if (replicaHostInfo != null) {
            targetHostInfo = replicaHostInfo;
            tProxyTransporter = HypervUtils.getProxyTransporter(gr, replicaDi);
        }

        // Proxy info is attached only after the replica override. This way the target transporter
        // carries the proxy of the host that will actually receive data.
        if (tProxyTransporter != null && targetTransporterInfo != null) {
            targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
        }

        // Relays are resolved after both proxies are final, so the target relay matches the
        // replica host when one exists.
        Relays relays = resolveRelays(sourceTransporter, sProxyTransporter, targetTransporter, tProxyTransporter);

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(sourceObject, sourceItem, mappingResolver);
        // Picks the host used to list the candidate target networks. For an existing replica with
        // a host this is the replica's host, otherwise the configured target host. The condition
        // matches effectiveTargetDiscoveryItem.
        HypervHost networkHost = replicaItem == null || replicaItem.getHost() == null ? targetLu : replicaItem.getHost();
        List<Network> availableTargetNetworks = networkService.getByHost(networkHost);
        // Site recovery options, when given, override the job options in the NIC mapping.
        // isNetworkTestMode is passed through to the mapping builder.
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForReplicationWithSiteRecoveryOverrides(jobOptions, siteRecoveryJobOptions, sourceItem, sourceObject, mappingResolver, availableTargetNetworks, isNetworkTestMode);
        // Disks are converted to thin only when the job's thin disk mode is FORCE_THIN. Any other
        // mode sends false.
        VmReplicationMappingInfo mappingInfo = new VmReplicationMappingInfo(mappingResolver.resolveConfigFileTargetStorage(sourceObject),vdiskMapping, vnicMapping, JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()));

        String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);
        Credential credential = sourceObject.getCredentialVid() == null ? null : InventoryUtils.get(gr, sourceObject.getCredentialVid());

        boolean enableAppAwareAgent = isEnableAppAwareAgent(jobOptions);

        // Converts the start time into the replication job's resolved timezone. The same value is
        // sent raw and as an English-formatted string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());

        // Every call produces a new plugin job UUID, even for the same source object.
        String uuid = UUID.randomUUID().toString();
        // Skipping unused blocks is honoured only for Windows guests. A requested true on a
        // non-Windows VM becomes false here, and then forces checkSkipUnusedBlocks to false as
        // well.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        // The verification of skipped blocks is requested only while the source object's
        // consistency-check flag is set. A null flag counts as false, and analyzeTargetObject
        // clears the flag after savepoints are accounted.
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled();
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceRelayTransporter(PluginDtoHelperService.toPluginType(relays.source()))
                .setTargetRelayTransporter(PluginDtoHelperService.toPluginType(relays.target()))
                .setSourceHostInfo(sourceHostInfo)
                .setTargetHostInfo(targetHostInfo)
                .setReplicaHostInfo(replicaHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()), sourceItem.isClustered())
                .setTargetVmName(targetName)
                .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
                .setVmMappingInfo(mappingInfo)
                .setLastSavepointUuid(replicaItem != null ? replicaItem.getLastSavepointUuid() : null)
                .setUseAppAwareProcessing(useAppAware).setEnableAppAwareAgentMode(enableAppAwareAgent)
                .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBlockSize(blockSize)
                .setDiffTrackingMode(differentialTrackingMode)
                .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetCbt(resetHypervisorBeforeRun)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10());
        // Carries the source object's stored custom state into the plugin job. The
        // customStateListener can then report updates from that starting point.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // Listeners and locks act under the system account, not under the user who started the
        // job.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The source and target discovery items and hosts are each passed as two identical pairs.
        // Note that the configured target host is used here, not the replica's host.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(
                volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                currentJob,
                sourceDi, targetDi,
                sourceDi, targetDi,
                sourceHost, targetLu,
                sourceHost, targetLu, activity
        );
        // The live path has no backup repository, so the repository vid argument is null.
        PluginEventListener jel = new HypervJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                currentJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName,null, null);

        // Locks taken by the plugin are owned by the executing job and carry the replication-run
        // reason, so they can be traced back to this job.
        PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter,
                runAsService, lockService,
                LockOwner.create(currentJob),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,
                accountInfo);

        // The quiescing service is set only on this live VM path. The backup path leaves it unset.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(stopListener)
                .setJobEventListener(jel)
                .setQuiescingService(quiescingService)
                .setLockService(pluginLockService);
    }

    /**
     * True only when application-aware mode is something other than NONE and the agent mode is
     * ENABLED. For example, mode NONE with agent ENABLED gives false.
     */
    boolean isEnableAppAwareAgent(final JobOptions jobOptions) {
        return !JobOptions.APP_AWARE_MODE.NONE.equals(jobOptions.getApplicationAwareMode()) && JobOptions.APP_AWARE_AGENT_MODE.ENABLED.equals(jobOptions.getApplicationAwareAgentMode());
    }

    /**
     * Holds the relay transporters chosen for the source side and for the target side of one run.
     */
    record Relays(TransporterHost source, TransporterHost target) {}

    // The source relay is resolved with the target side as the far end, and vice versa.
    Relays resolveRelays(@N TransporterHost sourceTransporter, @N TransporterHost sourceProxy, @N TransporterHost targetTransporter,
            @N TransporterHost targetProxy) throws Exception {
        // Both calls receive the same four hosts with the far and ordinary roles swapped. Any
        // argument may be null.
        return new Relays(resolveRelayTransporter(targetTransporter, targetProxy, sourceTransporter, sourceProxy),
                resolveRelayTransporter(sourceTransporter, sourceProxy, targetTransporter, targetProxy));
    }

    /**
     * Returns the replica's discovery item when a replica with a known host exists, otherwise the
     * configured one. For example, a first run with a null replica gives configuredTargetDi.
     */
    static HypervDiscoveryItem effectiveTargetDiscoveryItem(HypervDiscoveryItem configuredTargetDi, @N VirtualMachine replicaItem) {
        return replicaItem == null || replicaItem.getHost() == null ? configuredTargetDi : replicaItem.getDiscoveryItem();
    }

    /**
     * Delegates to DirectConnectRelayResolver together with the session and the transporter
     * service. Any exception it raises propagates to the prepare methods.
     */
    TransporterHost resolveRelayTransporter(@N TransporterHost farTransporter, @N TransporterHost farProxy,
            @N TransporterHost ordinaryTransporter, @N TransporterHost ordinaryProxy) throws Exception {
        return DirectConnectRelayResolver.resolve(gr, transporterService, farTransporter, farProxy, ordinaryTransporter, ordinaryProxy);
    }

    /**
     * Static pass-through to DirectConnectRelayResolver.needsRelay. The proxies may be null.
     */
    static boolean needsRelay(TransporterHost farTransporter, @N TransporterHost farProxy, TransporterHost ordinaryTransporter,
            @N TransporterHost ordinaryProxy) {
        return DirectConnectRelayResolver.needsRelay(farTransporter, farProxy, ordinaryTransporter, ordinaryProxy);
    }

    /**
     * Static pass-through to DirectConnectRelayResolver.canRelay. The relay may be null.
     */
    static boolean canRelay(@N TransporterHost relay, TransporterHost first, TransporterHost second) {
        return DirectConnectRelayResolver.canRelay(relay, first, second);
    }

    /**
     * Builds the plugin request for replicating from a backup object. There is no source host or
     * source proxy, so the source side is the backup repository reached through the source
     * transporter. Job options come from replicationJob, and a savepoint is selected for the
     * mappings, the repository and the encryption settings.
     */
    public ExecuteJobRequest prepareReplicationFromBackupPluginCall(
            EventConstants.ACTIVITY activity,
            DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob, JobExecution currentJobExecution,
            JobObject sourceObject, BackupObject sourceItem,
            String targetName,
            TransporterHost sourceTransporter, TransporterHost targetTransporter,
            int disksToProcess,
            JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener,
            Long bandwidthLimit) throws Exception {

        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        currentJobExecution = gr.reattach(currentJobExecution);

        com.company.product.services.job.management.core.model.Job currentJob = currentJobExecution.getJob();

        BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();

        // The configured target host must exist. It remains the host passed to the listeners even
        // when a replica on another host is used for the host info.
        HypervHost targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());

        HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);

        TransporterHostInfo targetTransporterInfo = null;
        TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, sourceTransporter);
        if (targetTransporter != null) {
            targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(gr, targetTransporter);
        }

        // The replica from an earlier run, if any. Its host decides both the effective discovery
        // item and, through that item, the target proxy.
        VirtualMachine replicaItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        HypervDiscoveryItem effectiveTargetDi = effectiveTargetDiscoveryItem(targetDi, replicaItem);
        if (replicaItem != null && replicaItem.getHost() != null) {
            targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(effectiveTargetDi, replicaItem.getHost(), gr);
        }

        TransporterHost tProxyTransporter = HypervUtils.getProxyTransporter(gr, effectiveTargetDi);
        TransporterHostInfo tTransporterHostInfo = null;

        // The source proxy is null because a backup source has no discovery item. Only the target
        // proxy affects the relays.
        Relays relays = resolveRelays(sourceTransporter, null, targetTransporter, tProxyTransporter);
        // There are three outcomes. A direct-connect proxy is attached to the target transporter
        // info, and only when that info exists. Any other proxy is sent itself as the target proxy
        // transporter. Without a proxy, the resolved target relay is sent instead, and it may be
        // null.
        if(tProxyTransporter != null ) {
            if (tProxyTransporter.isActiveDirectConnect()) {
                if (targetTransporterInfo != null) {
                    targetTransporterInfo.setTransporterHostProxyInfo(tProxyTransporter.toTransporterHostProxyInfo());
                }
            } else {
                tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
            }
        } else {
            tTransporterHostInfo = PluginDtoHelperService.toPluginType(relays.target());
        }

        // The selected savepoint drives the repository lookup, the disk and NIC mappings, and the
        // encryption check below.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);
        BackupRepository sourceBackupRepository = sourceItem.getRepository();
        // For a federated repository, the data is read from the repository that actually holds the
        // selected savepoint, looked up by its id, instead of the backup object's own repository.
        if (sourceBackupRepository.isFederatedRepository()) {
            sourceBackupRepository = gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
        }

        JobOptions jobOptions = replicationJob.getJobOptions();

        // Disk and NIC mappings come from the recovery variants, which are based on the selected
        // savepoint rather than on a live VM's devices.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(replicationJob, sourceObject, activity, spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject, spSelectionResult, mappingResolver);
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(sourceObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, vdiskMapping, vnicMapping);

        String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());

        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        String uuid = UUID.randomUUID().toString();

        // The encryption settings of the selected savepoint are resolved with the job's stored
        // encryption password id.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted backup that still needs a password stops the run. An alarm is raised first,
        // and then a JobActionException is thrown with false as its second argument.
        if(backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(replicationJob, sourceItem, describe(replicationJob.getHvType())));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Only encrypted backups require the source and target transporters to pass the
        // compatibility check.
        if(backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(currentJob, sourceItem, sourceTransporter, targetTransporter);
        }
        pluginJob.setName(currentJob.getName())
                .setUuid(uuid)
                .setInitialAnnotation(annotation)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setSourceProxyTransporter(PluginDtoHelperService.toPluginType(relays.source()))
                .setTargetProxyTransporter(tTransporterHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceBackupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setDisksToProcess(disksToProcess)
                .setTargetVmName(targetName)
                .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
                .setLastSavepointUuid(replicaItem != null ? replicaItem.getLastSavepointUuid() : null)
                .setMappingInfo(mappingInfo)
                .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
                .setEncryptData(useEncryption)
                .setConvertToThinDisk(convertToDiskToThin)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // Carries the source object's stored custom state into the plugin job, as on the live
        // path.
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // The source host and discovery item are null because the data comes from a backup. Only
        // the configured target host and discovery item are given, each twice.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(
                volatileObjectService,
                gr,
                runAsService,
                accountInfo,
                currentJob,
                null, targetDi,
                null, targetDi,
                null, targetLu,
                null, targetLu, activity
        );
        // Unlike the live path, the event listener receives the vid of the repository actually
        // read from, which is the resolved one for federated repositories.
        PluginEventListener jel = new HypervJobPluginEventListener(
                EventConstants.SOURCE.JOB_EXECUTION,
                activity,
                integrationLocatorService,
                alerter,
                accountInfo,
                currentJob, currentJobExecution, sourceObject, sourceTransporter, targetTransporter, targetName,InventoryTypeService.toVid(sourceBackupRepository), null);

        PluginLockService pluginLockService = new PluginLockServiceImpl(
                alerter,
                runAsService, lockService,
                LockOwner.create(currentJob),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,
                accountInfo);

        // No quiescing service is set, since nothing runs on a source VM.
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
