/*
 * Turns one Proxmox VM replication run into a plugin request and then records its result.
 * prepareReplicationPluginCall resolves source and target hosts, transporters, proxies and relays.
 * It builds the disk, NIC and VLAN mappings, fills a VmReplicationJobImpl with them and wraps it
 * with listeners and a lock service in an ExecuteJobRequest. After the plugin finishes,
 * analyzeTargetObject reads the last plugin job state, accounts the replica VM and its savepoints
 * in inventory, and points the source object at the replica. createdReplicaSavepoint,
 * applyTargetToLastPluginJobPublic and getFailbackName are smaller helpers around the same
 * SourceObject target fields.
 */
package com.company.product.hypervisors.proxmox.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationMappingInfo;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.ProxmoxVlanMappingService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.core.DirectConnectRelayResolver;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service that plugs Proxmox-specific steps into AbstractReplicationService; the
 * dependencies it uses (lockService, dataCopyProcessingService, alerter and others) come from that
 * base class.
 */
@Service
public class ProxmoxReplicationService extends AbstractReplicationService {

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    @Autowired
    private ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;

    /**
     * Proxmox-qualified resolver passed to every disk and NIC mapping call below, so disk mapping,
     * NIC mapping and the NIC-to-network rule all follow the same recovery mapping rules.
     */
    @Autowired
    @Qualifier("ProxmoxRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Lists networks per host; only the configured target host is queried, and that one list feeds
     * both the NIC mapping and the VLAN mapping.
     */
    @Autowired
    @Qualifier("ProxmoxNetworkService")
    private NetworkService networkService;

    @Autowired
    private ProxmoxVlanMappingService vlanMappingService;

    /**
     * Only consumed by DirectConnectRelayResolver when choosing source and target relay
     * transporters.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Builds the request without running anything: each input is resolved into plugin DTOs, and
     * the transporter locks are created here. targetLuVid must resolve to a host through
     * getExisting. targetVid goes through get and may yield null, which means no replica exists
     * yet; every replica-derived value below then stays null. siteRecoveryJobOptions may be null
     * and is only forwarded to the mapping calls.
     */
    public ExecuteJobRequest prepareReplicationPluginCall(final EventConstants.ACTIVITY activity, final DateTime startTime,
                                                          Job replicationJob, JobExecution jobExecution, JobOptions jobOptions, @N JobOptions siteRecoveryJobOptions,
                                                          SourceObject sourceObject,
                                                          final VirtualMachine sourceItem, final String targetName,
                                                          final TransporterHost sourceTransporter, final TransporterHost targetTransporter,
                                                          final int disksToProcess,
                                                          final boolean isNetworkTestMode, final boolean skipSwap, boolean skipUnusedBlocks,
                                                          final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                                          final boolean resetHypervisorBeforeRun,
                                                          final JobProgressListener progressListener,
                                                          final JobCustomStateListener customStateListener,
                                                          final JobStopListener stopListener,
                                                          final Long bandwidthLimit,
                                                          final boolean useAppAware, final boolean appAwareIgnoreErrors,
                                                          final JobConstants.PROXMOX_API_BEHAVIOR apiBehavior, boolean failback) throws Exception {

        // The entity parameters are overwritten with their reattached instances, so every later
        // read, including jobExecution.getJob(), uses those instances rather than the caller's.
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        jobOptions = gr.reattach(jobOptions);
        final Job currentJob = jobExecution.getJob();
        final VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();

        final ProxmoxDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        final ProxmoxHost sourceHost = sourceItem.getHost();
        // An exclusive transporter lock with reason REPLICATION_JOB_RUN is created for the source
        // transporter and carried inside its plugin DTO; the target transporter gets the same
        // treatment below.
        TransporterHostInfo sourceTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, sourceTransporter, TransporterExclusiveLock.createLock(lockService, sourceTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));
        final ProxmoxHypervisorHostInfo sourceHostInfo = proxmoxPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
        sourceHostInfo.setTransporterHostInfo(sourceTransporterInfo);

        final VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        final ProxmoxHost targetHost = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        final ProxmoxDiscoveryItem targetDi = targetHost.getDiscoveryItem();
        final TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetHost, gr);
        final TransporterHostInfo targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN));
        // These three null-guards cover the first run, when targetItem is null; replicaHostInfo
        // then stays null and the configured target host is used instead.
        final ProxmoxDiscoveryItem replicaDi = targetItem == null ? null : targetItem.getDiscoveryItem();
        final ProxmoxHost replicaHost = targetItem == null ? null : targetItem.getHost();
        final TargetHostInfo replicaHostInfo = replicaDi == null ? null : proxmoxPluginDtoHelperService.toPluginTargetHostType(replicaDi, replicaHost, gr);

        // an existing replica's host takes precedence over the configured target host
        TargetHostInfo effectiveTargetHostInfo = replicaHostInfo != null ? replicaHostInfo : targetHostInfo;
        // The target proxy follows the same precedence as effectiveTargetHostInfo: the replica's discovery
        // item wins whenever a replica exists.
        final ProxmoxDiscoveryItem effectiveTargetDi = replicaDi == null ? targetDi : replicaDi;
        // The source proxy always comes from the source discovery item, while the target proxy
        // comes from the effective one, so an existing replica's connection decides the target
        // proxy.
        final TransporterHost sourceProxy = ProxmoxUtils.getProxyTransporter(gr, sourceDi);
        final TransporterHost targetProxy = ProxmoxUtils.getProxyTransporter(gr, effectiveTargetDi);
        // The two relays are resolved with mirrored argument order: the source relay passes the
        // target transporter and proxy first, and the target relay passes the source pair first.
        final TransporterHost sourceRelay = DirectConnectRelayResolver.resolve(gr, transporterService, targetTransporter, targetProxy, sourceTransporter, sourceProxy);
        final TransporterHost targetRelay = DirectConnectRelayResolver.resolve(gr, transporterService, sourceTransporter, sourceProxy, targetTransporter, targetProxy);
        final Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(sourceObject, sourceItem, mappingResolver);

        // Networks are read from the configured target host even when a replica on another host
        // takes precedence for host info.
        List<Network> availableTargetNetworks = networkService.getByHost(targetHost);

        // NIC mapping applies site recovery overrides when that options object is present;
        // isNetworkTestMode is passed through so the mapping can take test networks into account.
        final Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForReplicationWithSiteRecoveryOverrides(jobOptions, siteRecoveryJobOptions, sourceItem, sourceObject, mappingResolver, availableTargetNetworks, isNetworkTestMode);

        // The annotation's date comes from prettyDate with a null time argument, and it becomes
        // the plugin job's initial annotation.
        final String annotation = Lang.get("proxmox.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // poolId stays null when the source object has no target pool or the pool vid no longer
        // resolves.
        String poolId = null;
        ProxmoxPool pool = InventoryUtils.get(gr, sourceObject.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }
        // VLAN specs are keyed from the source VM's virtual NICs, combined with the NIC mapping
        // just built, the target networks and the NIC-to-network rule from the same override-aware
        // service.
        final Map<String, ProxmoxNicVlanSpec> vnicVlanMapping = vlanMappingService.buildVlanMapping(sourceItem.getVirtualNics(), vnicMapping, availableTargetNetworks,
                dataCopyProcessingService.createNicToNetworkMappingRuleWithSiteRecoveryOverrides(jobOptions, siteRecoveryJobOptions, sourceItem, mappingResolver), isNetworkTestMode);
        final VmReplicationMappingInfo mappingInfo = new VmReplicationMappingInfo(poolId, vdiskMapping, vnicMapping, vnicVlanMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());

        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);

        // The start time is shifted into the replication job's own timezone; the shifted value is
        // sent both as a date and, further down, as an English string in timestamp format 10.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        // A fresh random UUID per call, so every prepared plugin job carries its own identifier
        // even for the same job and VM.
        String uuid = UUID.randomUUID().toString();
        // Skipping unused blocks survives only for Windows sources: a requested true on a Linux VM
        // becomes false here and is sent as false.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        // The check flag needs both the effective skip flag and an explicit TRUE consistency
        // setting; a null setting counts as disabled, so the unboxing is never reached with null.
        final boolean checkSkipUnusedBlocks = skipUnusedBlocks && sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled();
        final Integer blockSize = dataCopyProcessingService.getBlockSize();
        // Target host info is the effective one (replica first), while replica host info, target
        // VM and last savepoint UUID are only set when a replica exists and are null on a first
        // run.
        pluginJob.setName(currentJob.getName()).setUuid(uuid).
                setInitialAnnotation(annotation).setJobStartDate(jobStart).
                setSourceTransporter(sourceTransporterInfo).setTargetTransporter(targetTransporterInfo).
                setSourceRelayTransporter(PluginDtoHelperService.toPluginType(sourceRelay)).
                setTargetRelayTransporter(PluginDtoHelperService.toPluginType(targetRelay)).
                setSourceHostInfo(sourceHostInfo).setTargetHostInfo(effectiveTargetHostInfo).
                setReplicaHostInfo(replicaHostInfo).
                setDisksToProcess(disksToProcess).setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).
                setTargetVmName(targetName).
                setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName())).
                setVmMappingInfo(mappingInfo).setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null).
                setUseAppAwareProcessing(useAppAware).setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors).
                setNetworkAccelerationMode(networkAccelerationMode).setEncryptData(useEncryption).
                setSkipSwap(skipSwap).setSkipUnusedBlocks(skipUnusedBlocks).setCheckSkipUnusedBlocks(checkSkipUnusedBlocks).setProfilingEnabled(jobOptions.isProfilingEnabled()).setBlockSize(blockSize).
                setTransporterMode(transporterMode).
                setDiffTrackingMode(differentialTrackingMode).
                setDiffTrackingFallbackAction(differentialTrackingFallbackAction).
                setResetCbt(resetHypervisorBeforeRun).setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setTimestampFormat(LocaleUtils.getTimestampFormat10())
                .setApiBehavior(apiBehavior)
                .setFailback(failback);

        // The source object's stored custom state is copied onto the plugin job; progress from the
        // run comes back through the customStateListener passed in.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // A system account, not the caller's, backs the volatile-object listener, the event
        // listener and the plugin lock service built below.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The listener receives the configured target discovery item and host, not the replica's,
        // and gets each source and target pair twice.
        final ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, currentJob, sourceDi, targetDi, sourceDi, targetDi,
                sourceHost, targetHost, sourceHost, targetHost,
                activity);

        final PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                alerter, accountInfo, currentJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName, null, null);


        // Plugin-side locks are owned by the current job and use the same REPLICATION_JOB_RUN
        // reason as the transporter locks above.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);


        return new ExecuteJobRequest().
                setJob(pluginJob).setJobProgressListener(progressListener).
                setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol).setJobStopListener(stopListener).
                setJobEventListener(jel).setLockService(pluginLockService);
    }

    /**
     * True only when the last plugin state is a finished replication state whose state is
     * SUCCEEDED; a null state fails the instanceof test and yields false.
     */
    public static boolean createdReplicaSavepoint(RunDataCopyResponse runDataCopyResponse) {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        return lastJobState instanceof VmReplicationFinishedJobStateInfo && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == lastJobState.getState();
    }

    /**
     * Returns the savepoint UUIDs reported by the plugin, or null. It returns null when the last
     * state is not a finished replication, and when no replica VM was reported but the run was
     * stopped. It throws when no replica VM exists without a stop, or when no target vid is set
     * afterwards. Every failure inside the accounting block, checked or not, reaches the caller as
     * JobRunnerException.
     */
    @Override
    public String[] analyzeTargetObject(final RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo srcInfo, final boolean wasStopped) throws JobRunnerException {
        String[] savePointUuidList = null;
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof VmReplicationFinishedJobStateInfo)) {
            return null;
        }
        final VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;
        if (finishedJob.getReplicaVm() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }

        // The parameter is replaced by its reattached instance; the target vid update, consistency
        // flag reset and final edit-change write below all work from it.
        sourceObject = gr.reattach(sourceObject);
        try {
            // An existing target VM's host takes precedence over the configured target LU vid, so
            // accounting runs on the host where the replica currently lives.
            final VirtualMachine targetVm = sourceObject.getTargetVid() != null ? InventoryUtils.getExisting(gr, sourceObject.getTargetVid()) : null;
            String targetVid = targetVm != null ? InventoryTypeService.toVid(targetVm.getHost()) : sourceObject.getTargetLuVid();
            // The request is built inside a read closure. The resolved item is cast to
            // ProxmoxHost, and the Proxmox VM id is extracted from the replica identifier the
            // plugin reported. A failed cast or lookup propagates and is wrapped by the outer
            // catch.
            AccountVirtualMachineRequest accountRequest = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                @SuppressWarnings({"unchecked"})
                public <T extends Object> T execute() throws Exception {
                    DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    final JobObjectInfo joi = finishedJob.getReplicaVm();
                    final VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu, ProxmoxIdentifierUtil.getVmId(joi.getIdentifier()));
                    return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
                }
            });
            // Read before accounting so the previous target VM can serve as a fallback when
            // accounting fails.
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                // The VM is accounted as a replica exactly when the plugin reported savepoint
                // UUIDs.
                accountRequest.setReplica(finishedJob.getSavepointUuid() != null);
                AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(accountRequest);

                VirtualMachine updatedVm = accountResponse.getVm();
                // When accounting yields a VM, the source object is repointed to it and saved, and
                // that VM replaces the previous target for the savepoint steps.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);
                    targetItem = updatedVm;
                }
            } catch (ProxmoxDiscoveryServiceException e) {
                if (targetItem == null) {
                    throw e;
                }
                alerter.error(e);
            }

            if (targetItem != null) {
                // With no savepoint UUIDs, nothing is flagged or accounted and the method later
                // returns null, provided a target vid is set.
                savePointUuidList = finishedJob.getSavepointUuid();
                if (savePointUuidList != null) {
                    targetItem.setIsReplica(true);
                    gr.save(targetItem);

                    // The plugin's snapshot time, when present, replaces the execution start as
                    // the time given to savepoint accounting.
                    if (finishedJob.getCreatedSnapshotTime() != null) {
                        executionStartTime = finishedJob.getCreatedSnapshotTime();
                    }

                    // A Proxmox service is created for the target VM and handed, with the reported
                    // UUIDs, to savepoint accounting.
                    ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, targetItem);
                    AccountSavepointsRequest request = new AccountSavepointsRequest(proxmoxService, targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                    proxmoxDiscoveryService.accountSavepoints(request);

                    // The data consistency check is switched off once savepoints have been
                    // accounted, so the next run starts with it disabled.
                    if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                        sourceObject.setDataConsistencyCheckEnabled(false);
                        gr.save(sourceObject);
                    }
                }
            }

        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }

        // A target vid at this point comes either from before the run or from the accounting
        // above; without one, the method ends with the no-VM exception at the end.
        if (sourceObject.getTargetVid() != null) {
            try {
                // The lambda needs an effectively final variable, and sourceObject was reassigned
                // earlier, so it is copied first.
                final SourceObject finalSourceObject = sourceObject;
                // Pending edit changes are applied and saved on an instance reattached inside the
                // write block, separately from the saves above.
                gr.write(() -> {
                    SourceObject sourceObject1 = gr.reattach(finalSourceObject);
                    sourceObject1.applyEditChanges();
                    gr.save(sourceObject1);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
            return savePointUuidList;
        }
        throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
    }

    @Override
    protected void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        applyTargetToLastPluginJobPublic(pluginJob, sourceObject);
    }

    /**
     * Sets the target VM on the plugin job from the source object's current target vid. It does
     * nothing when the job is null, the target vid is unset, the VM no longer resolves, or the job
     * is not a VmReplicationJobImpl.
     */
    public void applyTargetToLastPluginJobPublic(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null && pluginJob instanceof VmReplicationJobImpl) {
                    ((VmReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
    }

    /**
     * Picks the first available name: the target VM's name, then the source VM's original name,
     * then the source name plus the localized failback suffix. For example, a null target VM and a
     * source "web01" without original info give "web01" followed by that suffix. sourceVm must be
     * non-null whenever no target name is found.
     */
    public String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName = targetVm != null ? targetVm.getName() : null;

        if (vmName == null) {
            final OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            vmName = originalInfo != null ? originalInfo.getName() : sourceVm.getName() + Lang.get("services.job.utils.failback");
        }
        return vmName;
    }
}
