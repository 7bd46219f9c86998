/*
 * Builds the per-run disk, volume and NIC mappings that data-copy jobs (backup, replication,
 * failover and recovery) hand to a plugin. It starts from a source object's component mappings,
 * the source VM or the selected savepoint, and a MappingResolver that turns inventory items into
 * identifiers. After a plugin run ends, the analyzeBackupObjectTarget family takes the backup
 * object from the plugin's final job state and accounts it into the inventory. On the first run it
 * is accounted as a new backup object, and on later runs savepoint by savepoint, for either a
 * repository or a tape cartridge. Those methods then update savepoint job info, encryption options
 * and metadata, immutability, retention, the job's encryption state and the backup object's job
 * name, and they finish by applying pending edits to the source object. The class holds only
 * injected services; persistent entities are reattached through gr before they are changed and
 * saved.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.SavepointImmutabilityNotAppliedJobAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.call.UpdateSavepointJobInfoRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are all injected collaborators, so one instance keeps no per-run
 * state between calls; each method works only on its arguments and on persisted entities.
 */
@Service
public class DataCopyProcessingService {

    /**
     * Resolver used for inventory lookups through InventoryUtils, reattaching detached entities,
     * saving, and running read and write closures.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Job alerter that receives the info messages, warnings, errors and alarms raised by every
     * method here.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerterBackup;

    /**
     * Source of the skip-new-disk flag and the block size, both read again on each call.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private BackupService backupService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private PhysicalMachineService pmService;

    /**
     * Returns disk identifier to include-flag for a backup of sourceVm. The job's virtual-disk
     * mappings are keyed by source vid, and each valid VM disk is looked up by its own vid. A
     * mapped disk gets true unless the mapping is skipped. An unmapped disk is added as true
     * unless the skip-new-disk setting is on. Example: disks A (mapped, skipped), B (mapped) and C
     * (unmapped) with the setting off give {A:false, B:true, C:true}. Invalid disks, and new disks
     * under the setting, get no entry, and createVolumeMapping treats a missing entry like false.
     */
    public Map<String, Boolean> createDiskMapping(SourceObject jobObject, VirtualMachine sourceVm) {

        // build mapping - diskMapping
        Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);

        // Only virtual-disk component mappings are kept; if two mappings share a source vid, the
        // later one replaces the earlier one.
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                existingMapping.put(cm.getSourceVid(), cm);
            }
        }

        // Build disk mapping by disk identifiers
        Map<String, Boolean> resultingMapping = new HashMap<String, Boolean>(existingMapping.size());


        for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {

            // Invalid disks are left out of the result altogether, even when the job has a mapping
            // for them.
            if (!vd.isValid()) {
                continue;
            }

            String vid = InventoryTypeService.toVid(vd);
            ComponentMapping mapping = existingMapping.get(vid);

            if (null == mapping) {
                if (vd.isValid()) {
                    // The setting is read once per new disk, so its info message is logged once
                    // for each disk it holds back.
                    if (!shouldSkipNewDisk()) {
                        alerter.l7info("services.jobrunner.jo.action.disk.auto.add", new Object[]{vd.getDiskIdentifier(), vid});
                        resultingMapping.put(vd.getDiskIdentifier(), true);
                    }
                }
                continue;
            } else {
                // A skipped disk is recorded as false instead of being omitted, so callers can
                // tell a skipped disk from one that is absent.
                resultingMapping.put(vd.getDiskIdentifier(), (mapping.isSkipped() ? false : true));

                if (mapping.isSkipped()) {
                    // skip disk from job execution
                    alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[]{vd.getDiskIdentifier(), vid});

                }
            }
        }

        return resultingMapping;
    }

    /**
     * Returns source disk identifier (from the resolver) to target storage identifier for
     * replication. Unlike createDiskMapping, the job's mappings are keyed by the disk identifier
     * of the inventory disk each mapping's vid points to, and VM disks are matched on that
     * identifier. Skipped disks are omitted. Unmapped valid disks go to the default target
     * storage, but only when one resolves and the skip-new-disk setting is off.
     */
    public Map<String, String> createDiskMappingForReplication(SourceObject jobObject, VirtualMachine sourceVm, MappingResolver mappingResolver) {
        // build mapping - diskMapping
        Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);

        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            String vid = cm.getSourceVid();
            if (InventoryTypeService.isVirtualDisk(vid)) {
                // A mapping whose vid no longer resolves to an inventory disk is dropped with a
                // warning, so that disk is handled as new below.
                VmVirtualDisk vd = (VmVirtualDisk) InventoryUtils.get(gr, vid);

                if (vd != null) {
                    existingMapping.put(vd.getDiskIdentifier(), cm);
                } else {
                    alerter.l7warn(Lang.get("services.inventory.cannot.find", new Object[]{vid}));
                }
            }
        }
        // Resolved once for all disks; when it is null, unmapped disks cannot be placed and are
        // left out.
        String defaultStorage = mappingResolver.resolveDefaultTargetStorage(jobObject);

        // Build disk mapping by disk identifiers
        Map<String, String> resultingMapping = new HashMap<String, String>(existingMapping.size());

        for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {


            String vid = InventoryTypeService.toVid(vd);
            // Matching is by disk identifier rather than vid, which is the key used when the map
            // was built.
            ComponentMapping mapping = existingMapping.get(vd.getDiskIdentifier());

            if (null == mapping) {
                // Validity is only checked for disks without a mapping; a mapped, non-skipped disk
                // is included whatever its validity.
                if (vd.isValid() && defaultStorage != null) {
                    if (!shouldSkipNewDisk()) {
                        alerter.l7info("services.jobrunner.jo.action.disk.auto.add", new Object[]{vd.getDiskIdentifier(), vid});
                        resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), defaultStorage);
                    }
                }
                continue;
            } else {
                // skip disk from job execution
                if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[]{vd.getDiskIdentifier(), vid});
                    continue;
                }

                // The target comes from the mapping through the resolver; unlike the recovery
                // variant, a null target is stored as is, with no fall back to the default
                // storage.
                resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), mappingResolver.resolveDiskTargetIdentifier(mapping));
            }
        }

        return resultingMapping;
    }

    /**
     * Returns source disk identifier to target storage identifier for restoring the selected
     * savepoint. The disks come from the savepoint rather than from a live VM. Each disk's mapping
     * is looked up first by the savepoint disk's vid and then by disk identifier. Unmapped disks
     * take the default storage (unless it is null or the skip-new-disk setting is on), skipped
     * disks are omitted, and mapped disks without a target also fall back to the default.
     */
    public Map<String, String> createDiskMappingForRecovery(Job job, SourceObject sourceObject, EventConstants.ACTIVITY jobActionActivity, SavepointSelectionResponse selectionResult,
                                                            MappingResolver mappingResolver) throws JobRunnerException {
        // Precondition: a savepoint must have been selected; otherwise the run fails with a
        // JobRunnerException before any mapping is built.
        if (!selectionResult.hasSavepoint()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
        }

        Savepoint sp = selectionResult.getSavepoint();

        // raise an alert if needed
        if (selectionResult.isLatestSavepointForced()) {
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new SelectedSavepointAbsentAlarm(job, sourceObject.getSavepointVid(), sp.getName(), sourceItem, true,
                    eventRenderingService.describe(jobActionActivity, job.getHvType())));
        }

        String defaultStorage = mappingResolver.resolveDefaultTargetStorage(sourceObject);

        // generate disk mapping - diskMapping
        // Assume 4 disks by default.
        Map<String, ComponentMapping> existingDiskMapping = new HashMap<String, ComponentMapping>(4);
        // Second index, by disk identifier, used as a fallback when a savepoint disk's vid matches
        // no mapping directly.
        Map<String, ComponentMapping> existingDiskMappingByIdentifier = new HashMap<String, ComponentMapping>(4);

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                existingDiskMapping.put(cm.getSourceVid(), cm);

                // Only mappings whose vid still resolves to an inventory disk can be found through
                // the identifier index.
                VmVirtualDisk vd = (VmVirtualDisk) InventoryUtils.get(gr, cm.getSourceVid());
                if (vd != null) {
                    existingDiskMappingByIdentifier.put(vd.getDiskIdentifier(), cm);
                }
            }
        }

        // Build disk mapping by disk identifiers
        Map<String, String> vdiskMapping = new HashMap<String, String>(existingDiskMapping.size());

        for (Disk disk : sp.getVirtualDisks()) {
            ComponentMapping mapping = existingDiskMapping.get(InventoryTypeService.toVid(disk));

            // Fallback lookup: a savepoint disk with a different vid still matches a mapping whose
            // inventory disk has the same disk identifier.
            if (null == mapping) {
                mapping = existingDiskMappingByIdentifier.get(disk.getDiskIdentifier());
            }

            if (null == mapping) {
                // Logged for every unmapped disk, including those the default storage cannot
                // place.
                alerter.l7info("services.jobrunner.jo.action.recovery.disk.used.but.no.mapping", new Object[]{disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});

                if (defaultStorage != null) {
                    if (!shouldSkipNewDisk()) {
                        vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), defaultStorage);
                    }
                }
                continue;
            } else {
                // skip disk from job execution
                if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.recovery.disk.skipped.per.job", new Object[]{disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
                    continue;
                }

                String storageIdentifier = mappingResolver.resolveDiskTargetIdentifier(mapping);

                // fall back to the default storage when the mapping has no target storage
                vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), storageIdentifier == null ? defaultStorage : storageIdentifier);
            }
        }
        return vdiskMapping;
    }

    // The result maps volume identifiers to their mapping info
    public Map<String, VolumeMappingInfo> createVolumeMapping(SourceObject sourceObject, VirtualMachine sourceVm, Map<String, Boolean> diskMapping) {

        // build mapping - volumeMapping
        Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVolume(cm.getSourceVid())) {
                existingMapping.put(cm.getSourceVid(), cm);
            }
        }

        Map<String, VolumeMappingInfo> resultingMapping = new HashMap<String, VolumeMappingInfo>(existingMapping.size());

        for (VmVirtualDisk disk : sourceVm.getVirtualDisks()) {
            String diskIdentifier = disk.getDiskIdentifier();

            // A missing key and a false value both exclude the disk; the containsKey test comes
            // first, so get never returns null for unboxing.
            if (!diskMapping.containsKey(diskIdentifier) || !diskMapping.get(diskIdentifier)) {
                continue;
            }

            for (Volume volume : disk.getVolumes()) {
                String volumeIdentifier = volume.getVolumeIdentifier();

                // a volume may span multiple disks; just add the disk identifier to existing volume mapping
                if (resultingMapping.containsKey(volumeIdentifier)) {
                    VolumeMappingInfo mappingInfo = resultingMapping.get(volumeIdentifier);
                    mappingInfo.addDiskId(diskIdentifier);
                    continue;
                }

                String vid = InventoryTypeService.toVid(volume);
                // Volumes that cannot be skipped are never stored, so the spanning check above
                // never finds them and this message repeats for each included disk they lie on.
                if (!volume.getSkipSupport()) {
                    alerter.l7info("services.jobrunner.jo.action.volume.skip.not.supported", new Object[]{volumeIdentifier, vid});
                    continue;
                }

                ComponentMapping mapping = existingMapping.get(vid);

                // Volumes with no mapping are processed by default and announced as auto-added.
                boolean process = true;
                if (null == mapping) {
                    alerter.l7info("services.jobrunner.jo.action.volume.auto.add", new Object[]{volumeIdentifier, vid});
                } else if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[]{volumeIdentifier, vid});
                    process = false;
                }

                // The first disk identifier is added right away; later disks of the same volume
                // are added through the spanning branch above.
                VolumeMappingInfo mappingInfo = new VolumeMappingInfo(volumeIdentifier, volume.getVolumePath(), process, volume.getSnapshotReadSupport(), disk.isClusterDisk(), null);
                mappingInfo.addDiskId(diskIdentifier);
                resultingMapping.put(volumeIdentifier, mappingInfo);
            }
        }

        return resultingMapping;
    }

    /**
     * Failover mapping: it takes each rule's target network, and NICs whose source network has no
     * rule are left out instead of falling back to a default.
     */
    public Map<String, String> createNicMappingFromNetworkMappingForFailoverJob(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver,
                                                                                List<? extends Net> availableTargetNetworks) {
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, false, false);
    }

    /**
     * Same as the failover mapping, but each rule's test network and test network type are used.
     */
    public Map<String, String> createNicMappingFromNetworkMappingForFailoverJobInTestMode(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver,
                                                                                          List<? extends Net> availableTargetNetworks) {
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, false, true);
    }

    /**
     * Replication mapping: NICs whose source network has no rule fall back to the resolver's match
     * among the available target networks.
     */
    public Map<String, String> createNicMappingFromNetworkMappingForReplicationJob(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver,
                                                                                   List<? extends Net> availableTargetNetworks) {
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, true, false);
    }

    /**
     * Same as the replication mapping, but each rule's test network and test network type are
     * used.
     */
    public Map<String, String> createNicMappingFromNetworkMappingForReplicationJobInTestMode(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver,
                                                                                             List<? extends Net> availableTargetNetworks) {
        return createNicMappingFromNetworkMapping(jobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks, true, true);
    }

    /**
     * Starts from the replication mapping and lets the site recovery options override it per NIC
     * identifier. Example: replication gives nic1->netA and nic2->netB, and a site recovery rule
     * maps nic1 to netC; the result is nic1->netC and nic2->netB. Because the failover path drops
     * unmapped NICs, only NICs covered by a site recovery rule are overridden.
     */
    public Map<String, String> createNicMappingForReplicationWithSiteRecoveryOverrides(JobOptions replicationJobOptions, @N JobOptions siteRecoveryJobOptions, VirtualMachine sourceVm,
                                                                                       SourceObject sourceObject, MappingResolver mappingResolver, List<? extends Net> availableTargetNetworks, boolean isTesting) {
        // A fresh map is built from the replication result so that the putAll below has a mutable
        // map to write into.
        Map<String, String> vnicMapping = new HashMap<>(isTesting
                ? createNicMappingFromNetworkMappingForReplicationJobInTestMode(replicationJobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks)
                : createNicMappingFromNetworkMappingForReplicationJob(replicationJobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks));

        if (siteRecoveryJobOptions != null)
            vnicMapping.putAll(isTesting
                    ? createNicMappingFromNetworkMappingForFailoverJobInTestMode(siteRecoveryJobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks)
                    : createNicMappingFromNetworkMappingForFailoverJob(siteRecoveryJobOptions, sourceVm, sourceObject, mappingResolver, availableTargetNetworks));

        return vnicMapping;
    }

    /**
     * Same override order as the NIC mapping: site recovery rules replace replication rules for
     * the same NIC identifier, and NICs without one keep their replication rule.
     */
    public Map<String, NetworkMapping> createNicToNetworkMappingRuleWithSiteRecoveryOverrides(JobOptions replicationJobOptions, @N JobOptions siteRecoveryJobOptions, VirtualMachine sourceVm,
                                                                                              MappingResolver mappingResolver) {
        Map<String, NetworkMapping> rules = new HashMap(createNicToNetworkMappingRule(replicationJobOptions, sourceVm, mappingResolver));

        if (siteRecoveryJobOptions != null)
            rules.putAll(createNicToNetworkMappingRule(siteRecoveryJobOptions, sourceVm, mappingResolver));

        return rules;
    }

    /**
     * Shared body of the four NIC mapping entry points. checkDefaultMapping picks whether NICs
     * without a rule fall back to the resolver's default match, and isTesting picks the rule's
     * test network instead of its target network. The result maps the resolver's source NIC
     * identifier to a target network identifier, and that value may be null.
     */
    private Map<String, String> createNicMappingFromNetworkMapping(JobOptions jobOptions, VirtualMachine sourceVm, SourceObject sourceObject, MappingResolver mappingResolver,
                                                                   List<? extends Net> availableTargetNetworks, boolean checkDefaultMapping, boolean isTesting) {
        Map<String, String> vnicMapping = new HashMap();
        // May be null when loading the list fails, which the condition below treats like an empty
        // list.
        List<String> mappingList = getNetworkMappingVidList(jobOptions);

        alerter.l7info("services.jobrunner.jo.action.available.target.networks", new Object[]{RenderingUtils.prettyList(availableTargetNetworks)});

        // build source-network-vid-to-network-mapping map
        Map<String, NetworkMapping> sourceNetworkVidToMapping = new HashMap();

        // Rules apply only in ALWAYS mode with a non-empty vid list; otherwise every NIC takes the
        // no-rule path.
        if (jobOptions.getNetworkMappingMode().equals(JobOptions.NETWORK_MAPPING_MODE.ALWAYS) && mappingList != null && !mappingList.isEmpty()) {
            // collect network mapping - NetworkMapping
            List<NetworkMapping> networkMappings = (List<NetworkMapping>) InventoryUtils.get(gr, mappingList);

            for (NetworkMapping networkMapping : networkMappings) {
                sourceNetworkVidToMapping.put(networkMapping.getSourceNetworkVid(), networkMapping);
            }
        }

        for (VmVirtualNic vn : sourceVm.getVirtualNics()) {
            Net sourceNetwork = vn.getNetwork();
            // NICs with no connected network never appear in the result, whatever the rules say.
            if (sourceNetwork == null) {
                alerter.l7info("services.jobrunner.jo.action.skipped.no.connected.network", new Object[]{vn.getName()});
                continue;
            }

            NetworkMapping networkMapping = sourceNetworkVidToMapping.get(InventoryTypeService.toVid(sourceNetwork));

            String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);
            String targetNetworkName = null;
            String targetNetworkIdentifier = null;
            boolean doMapping = true;

            if (networkMapping == null) {
                if (checkDefaultMapping) {
                    Net targetNetwork = mappingResolver.resolveTargetNetwork(sourceNetwork, availableTargetNetworks);
                    if (targetNetwork != null) {
                        targetNetworkName = targetNetwork.getName();
                        targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
                    } else {
                        alerter.l7info("services.jobrunner.jo.action.default.mapping.not.available", new Object[]{vn.getName(), sourceNetwork.toString()});
                    }
                } else {
                    // Without the default fallback, a NIC with no rule is left out of the result.
                    doMapping = false;
                    alerter.l7info("services.jobrunner.jo.action.skipped.no.mapping", new Object[]{vn.getName(), sourceNetwork.getName()});
                }
            } else {
                // The network type and vid are taken from the same side of the rule, test or
                // target, so they always agree.
                NetworkMapping.NETWORK_TYPE networkType = (isTesting
                        ? networkMapping.getTestNetworkType() : networkMapping.getTargetNetworkType());
                String networkVid = (isTesting
                        ? networkMapping.getTestNetworkVid() : networkMapping.getTargetNetworkVid());

                switch (networkType) {
                    case NETWORK:
                        Net mappedTargetNetwork = (Net) InventoryUtils.getExisting(gr, networkVid);
                        // The rule's network must also be among availableTargetNetworks; if it is
                        // not, the NIC is entered with a null target and the reason is logged.
                        Net targetNetwork = mappingResolver.resolveTargetNetwork(mappedTargetNetwork, availableTargetNetworks);
                        if (targetNetwork != null) {
                            targetNetworkName = targetNetwork.getName();
                            targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
                        } else {
                            alerter.l7info("services.jobrunner.jo.action.target.network.not.available", new Object[]{vn.getName(), sourceNetwork.getName(), String.valueOf(mappedTargetNetwork)});
                        }
                        break;
                    case ISOLATED_NETWORK:
                        // Isolated networks use the identifier stored on the source object itself.
                        targetNetworkIdentifier = sourceObject.getIsolatedNetworkIdentifier();
                        break;
                    case NOT_CONNECT:
                        // The target identifier stays null, so the NIC is entered with a null
                        // target.
                        doMapping = true; // no target network
                        break;
                    default:
                        // Any other network type aborts the whole mapping with an exception.
                        throw new FeatureNotSupportedException("mapping type is not supported: " + networkMapping.getTargetNetworkType());
                }
            }

            if (doMapping) {
                // Every NIC that reaches this point is logged with the names and identifiers
                // chosen, which may include nulls.
                vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
                alerter.l7info("services.jobrunner.jo.action.network.mapping.used", new Object[]{vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier});
            }
        }
        return vnicMapping;
    }

    /**
     * Builds NIC identifier to target network identifier for a recovery from the selected
     * savepoint's NICs. Mappings are matched by source vid. Unmapped NICs use the default target
     * network or are omitted when there is none. Skipped NICs are omitted and not-connected
     * targets give a null identifier. Isolated targets use the runtime isolated identifier, and
     * the NIC is omitted when that is absent. Any other target is looked up as an inventory
     * network.
     */
    public Map<String, String> createNicMappingForRecovery(SourceObject sourceObject, SavepointSelectionResponse selectionResult, MappingResolver mappingResolver) throws JobRunnerException {
        // Same precondition as the disk recovery mapping: no selected savepoint means a
        // JobRunnerException.
        if (!selectionResult.hasSavepoint()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
        }

        Savepoint sp = selectionResult.getSavepoint();

        // generate mapping for NICs - vnicMapping
        // generate mapping for nic - existingNicMapping
        Map<String, ComponentMapping> existingNicMapping = new HashMap<String, ComponentMapping>(4);

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                existingNicMapping.put(cm.getSourceVid(), cm);
            }
        }
        // May be null, in which case unmapped NICs are dropped instead of mapped.
        Net defaultTargetNetwork = mappingResolver.resolveDefaultTargetNetwork(sourceObject);

        // generate nic mapping without nic names!
        Map<String, String> vnicMapping = new HashMap<String, String>(existingNicMapping.size());

        for (Nic vn : sp.getVirtualNics()) {

            ComponentMapping mapping = existingNicMapping.get(InventoryTypeService.toVid(vn));

            String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);
            String targetNetworkName = null;
            String targetNetworkIdentifier = null;
            boolean doMapping = true;
            if (null == mapping) {
                alerter.l7info("services.jobrunner.jo.action.recovery.nic.used.but.no.mapping", new Object[]{vn.getName(), RenderingUtils.prettyEmpty(defaultTargetNetwork),
                        RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});

                if (defaultTargetNetwork != null) {
                    targetNetworkName = defaultTargetNetwork.getName();
                    targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(defaultTargetNetwork);
                } else {
                    doMapping = false;
                }
            } else {
                // skip nic from job execution
                if (mapping.isSkipped()) {
                    alerter.l7info("services.jobrunner.jo.action.recovery.nic.skipped.per.job", new Object[]{vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
                    doMapping = false;
                } else if (NetworkUtils.isNotConnectToNetwork(mapping.getTargetVid())) { // not connected
                    alerter.l7info("services.jobrunner.jo.action.recovery.nic.not.connected.per.job", new Object[]{vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
                } else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid())) { // isolated
                    // The isolated identifier comes from the object's runtime info, which may
                    // itself be absent.
                    String isolatedNetworkIdentifier = sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
                    if (isolatedNetworkIdentifier != null) {
                        targetNetworkIdentifier = isolatedNetworkIdentifier;
                    } else {
                        alerter.l7info("services.jobrunner.jo.action.recovery.no.isolated.identifier", new Object[]{vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
                        doMapping = false;
                    }
                } else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) { // isolated
                    String isolatedNetworkIdentifier = sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
                    if (isolatedNetworkIdentifier != null) {
                        targetNetworkIdentifier = isolatedNetworkIdentifier;
                    } else {
                        alerter.l7info("services.jobrunner.jo.action.recovery.no.isolated.identifier", new Object[]{vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
                        doMapping = false;
                    }
                } else { // a regular network
                    // Plain networks are loaded through getExisting and converted to an identifier
                    // by the resolver.
                    Net network = (Net) InventoryUtils.getExisting(gr, mapping.getTargetVid());

                    targetNetworkName = network.getName();
                    targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(network);
                }
            }

            if (doMapping) {
                vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
                alerter.l7info("services.jobrunner.jo.action.network.mapping.used", new Object[]{vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier});
            }

        }
        return vnicMapping;
    }

    /**
     * Overload without a stop callback; it passes null for that argument.
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo,
                                          boolean wasStopped, String spDescription, JobExecutionStep jes,
                                          BackupEncryptionJob job, String scheduleName,
                                          Integer keepImmutableSavepointCountInMinutes, String targetStorageVid,
                                          JobObjectRunListener jobObjectRunListener) throws JobRunnerException {
        analyzeBackupObjectTarget(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, jes,
                job, scheduleName, keepImmutableSavepointCountInMinutes, targetStorageVid, jobObjectRunListener,
                null);
    }

    /**
     * Overload without a copy date or source immutable date, so immutability comes from the given
     * minutes or from the job's day count.
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo,
                                          boolean wasStopped, String spDescription, JobExecutionStep jes,
                                          BackupEncryptionJob job, String scheduleName,
                                          Integer keepImmutableSavepointCountInMinutes, String targetStorageVid,
                                          JobObjectRunListener jobObjectRunListener, StopCheckCallback stopCheckCallback) throws JobRunnerException {
        analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, null, jes,
                job, scheduleName, keepImmutableSavepointCountInMinutes, null, targetStorageVid, jobObjectRunListener, stopCheckCallback);
    }

    /**
     * Overload that carries a copy date and a source savepoint immutable date but no stop
     * callback.
     */
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo,
                                          boolean wasStopped, String spDescription, DateTime copyDate, JobExecutionStep jes,
                                          BackupEncryptionJob job, String scheduleName, Integer keepImmutableCount,
                                          DateTime sourceSavepointImmutableDate, String targetStorageVid,
                                          JobObjectRunListener jobObjectRunListener) throws JobRunnerException {
        analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, copyDate, jes, job
                , scheduleName, keepImmutableCount, sourceSavepointImmutableDate, targetStorageVid, jobObjectRunListener);
    }

    /**
     * Overload that passes a null stop check callback to the full version.
     */
    public void analyzeBackupObjectTargetAfterJobRun(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo,
                                                     boolean wasStopped, String spDescription, DateTime copyDate, JobExecutionStep jes,
                                                     BackupEncryptionJob encryptionJob, String scheduleName, Integer keepImmutableSavepointCountInMinutes,
                                                     DateTime sourceSavepointImmutableDate, String targetStorageVid, JobObjectRunListener jobObjectRunListener) throws JobRunnerException {
        analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, copyDate, jes,
                encryptionJob, scheduleName, keepImmutableSavepointCountInMinutes, sourceSavepointImmutableDate, targetStorageVid, jobObjectRunListener, null);
    }

    /**
     * Accounts the plugin's backup object for a repository target after a run. First run: the
     * whole object is accounted, and the new backup object's vid is stored on the source object.
     * Later runs: each plugin savepoint is accounted against the existing backup object. It then
     * updates savepoint job info, the skipped item count, encryption options and metadata,
     * immutability and the job's encryption state. Failures inside the main block become
     * JobRunnerException. The job-name update and edit application run afterwards.
     */
    public void analyzeBackupObjectTargetAfterJobRun(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo,
                                                     boolean wasStopped, String spDescription, DateTime copyDate, JobExecutionStep jes,
                                                     BackupEncryptionJob encryptionJob, String scheduleName, Integer keepImmutableSavepointCountInMinutes,
                                                     DateTime sourceSavepointImmutableDate, String targetStorageVid, JobObjectRunListener jobObjectRunListener
            , StopCheckCallback stopCheckCallback) throws JobRunnerException {
        // Returns early with nothing accounted and no edits applied when there is no usable plugin
        // result, for example a stopped run without a savepoint.
        AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
        if (backupObject == null)
            return;

        // Reattached so that the target vid and flag changes below are saved on a session-bound
        // entity.
        sourceObject = gr.reattach(sourceObject);

        try {
            // The job's encryption info is set on the plugin object before it is passed to the
            // backup service.
            backupObject.setEncryptionInfo(encryptionJob.getBackupEncryptionInfo());

            // A target vid that does not resolve to a backup object sends the run down the
            // first-run branch.
            BackupObject targetItem = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
            BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);

            Savepoint targetSavepoint = null;

            if (targetItem == null) { // first run
                // On the first run the whole plugin object is accounted in the target repository;
                // the first returned savepoint becomes the candidate for immutability.
                AccountBackupObjectRequest request = new AccountBackupObjectRequest().setBackup(backupObject).setBr(targetStorage);

                AccountBackupObjectResponse response = backupService.accountBackupObject(request);
                // A null response leaves the target vid unset and no target savepoint chosen.
                if (response != null) {
                    targetSavepoint = CollectionUtils.isNullOrEmpty(response.getBo().getSavepoints()) ? null : response.getBo().getSavepoints().get(0);
                    targetItem = response.getBo();

                    // Saving the new target vid makes the next run take the subsequent-run branch.
                    sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));

                    gr.save(sourceObject);

                    // Only reported when the service says it changed dependent jobs and a listener
                    // was supplied.
                    if (jobObjectRunListener != null && response.getAppliedIctModificationCount() > 0) {
                        jobObjectRunListener.reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.ICT_DEPENDENT_JOB_UPDATE);
                    }
                }
            } else { // subsequent run
                // account each savepoint
                for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
                    // getTargetPluginBackupObject guarantees exactly one savepoint, so this loop
                    // runs once; the stop callback lets the service check for a stop during
                    // accounting.
                    AccountBackupObjectSavepointRequest request = new AccountBackupObjectSavepointRequest().setBo(targetItem).setSp(psp).setActualTargetStorage(targetStorage).setStopCheckCallback(stopCheckCallback);

                    AccountBackupObjectSavepointResponse savepointResponse = backupService.accountBackupObjectSavepoint(request);

                    // A null savepoint in the response leaves targetSavepoint null, which later
                    // disables immutability.
                    if (savepointResponse.getSp() != null) {
                        targetSavepoint = savepointResponse.getSp();
                    }
                }
            }

            // The data consistency check flag is cleared after each run that gets this far, so it
            // applies to a single run.
            if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                sourceObject.setDataConsistencyCheckEnabled(false);
                gr.save(sourceObject);
            }

            // Returns the savepoint used for the encryption steps below; it is fetched separately
            // from targetSavepoint, which drives immutability.
            Savepoint sp = savepointService.updateSavepointJobInfo(new UpdateSavepointJobInfoRequest(sourceObject.getSourceVid(), InventoryTypeService.toVid(targetItem), srcInfo.getHvType(),
                    jes.getId(), copyDate, scheduleName, spDescription));

            // The skipped item count is stored only for BACKUP and FILE_LEVEL jobs and only when
            // the plugin reported one.
            if (backupObject.getSkippedItemCount() != null && (Job.TYPE.BACKUP.equals(jes.getJob().getType()) ||
                    Job.TYPE.FILE_LEVEL.equals(jes.getJob().getType()))) {
                jes = gr.reattach(jes);

                jes.setSkippedItemsCount(backupObject.getSkippedItemCount().intValue());
                gr.save(jes);
            }

            // The encryption steps run only when the job uses backup encryption. Failures while
            // editing metadata are logged and do not fail the run.
            if (encryptionJob.getBackupEncryptionInfo() != null && encryptionJob.getBackupEncryptionInfo().isUseBackupEncryption()) {
                BackupEncryptionInfo encryptionInfo = encryptionJob.getBackupEncryptionInfo();
                updateSavepointOptions(sp, sourceObject, encryptionInfo);
                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(sp).setBackupEncryptionInfo(encryptionInfo);
                    // The edited metadata is both pushed through the savepoint service and stored
                    // on the savepoint entity.
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    savepointService.updateSavepointMetadata(sp, savepointMetadata);
                    // Decoded with the platform default charset before it is stored as text.
                    String metadata = new String(savepointMetadata);
                    sp.setMetadata(metadata);
                    gr.save(sp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            if (canSetImmutableSavePoint(targetStorage, targetItem, targetSavepoint)) {
                // Example: with a source immutable date the minutes are 0, and the date alone
                // drives the request. Without one, a positive keepImmutableSavepointCountInMinutes
                // such as 1440 is used as is. Otherwise the job's immutable day count is converted
                // with DatetimeUtils.toMinutes.
                int keepImmutableCntMinutes = sourceSavepointImmutableDate != null ? 0
                        : keepImmutableSavepointCountInMinutes != null && keepImmutableSavepointCountInMinutes > 0
                        ? keepImmutableSavepointCountInMinutes : DatetimeUtils.toMinutes(getImmutableDayCount(sourceObject));

                setImmutableSavepoint(targetItem, targetSavepoint, keepImmutableCntMinutes, sourceSavepointImmutableDate, targetStorage, jes.getJob());
            }

            // The job is reattached so that its options can be read and updated in the current
            // session.
            Job job = gr.reattach(jes.getJob());
            updateJobEncryptionState(job.getJobOptions());
        } catch (Throwable t) {
            // Every failure in the steps above, including runtime errors, is wrapped so that
            // callers only see JobRunnerException.
            throw new JobRunnerException(t);
        }

        // Runs outside the try block; its own failures are only logged.
        updateJobNameInBackupObject(sourceObject);

        // Throws when the target vid is still unset, for example after a null first-run response.
        applyEditChanges(sourceObject, srcInfo);
    }

    /**
     * Immutability needs an accounted backup object and savepoint, object-lock support in the
     * target repository, and a non-child backup object.
     */
    private boolean canSetImmutableSavePoint(BackupRepository targetStorage, BackupObject backupObject, Savepoint savepoint) {
        return backupObject != null && savepoint != null
                && targetStorage.isImmutableObjectLockSupported()
                && !backupObject.isChild();
    }

    /**
     * Does nothing when there is neither a source immutable date nor a positive number of minutes.
     * A failure from the backup service is logged and turned into an alarm instead of failing the
     * run.
     */
    private void setImmutableSavepoint(BackupObject backupObject, Savepoint savepoint, int immutableMinutes,
                                       DateTime sourceSavepointImmutableDate, BackupRepository targetStorage, Job job) {
        try {
            if (sourceSavepointImmutableDate == null && immutableMinutes <= 0)
                return;

            SetImmutableSavepointRequest setImmutableSavepointRequest = new SetImmutableSavepointRequest(backupObject, savepoint, sourceSavepointImmutableDate,
                    immutableMinutes);
            backupService.setImmutableSavepointObject(setImmutableSavepointRequest);
        } catch (Exception ex) {
            alerter.error(ex);
            raiseImmutabilityNotAppliedAlarm(backupObject, savepoint, targetStorage, job);
        }
    }

    private void raiseImmutabilityNotAppliedAlarm(BackupObject backupObject, Savepoint savepoint, BackupRepository targetStorage, Job job) {
        try {
            // The job is reattached so that its type and target storage type can be read for the
            // event descriptor.
            Job localJob = gr.reattach(job);
            JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(localJob.getType(), localJob.getTargetStorageType()), backupObject.getHvType(), InventoryTypeService.toVid(backupObject));
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new SavepointImmutabilityNotAppliedJobAlarm(localJob, backupObject, savepoint, targetStorage, descriptor));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // For tape
    public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, TapeCartridge targetCartridge, BackupEncryptionJob encryptionJob, JobExecutionStep jes, Boolean isLast
            , JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount) throws JobRunnerException {
        // Tape counterpart of the repository path: it accounts the plugin object against a
        // cartridge. It can then override retention with a custom keep rule and updates encryption
        // options and metadata of the newest usable savepoint. It has no immutability step.
        AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
        if (backupObject == null)
            return;
        sourceObject = gr.reattach(sourceObject);

        //noinspection OverlyBroadCatchBlock
        try {
            // isLast is copied to every savepoint; an explicit false also resets the savepoint
            // type to UNKNOWN, and null leaves the type unchanged.
            backupObject.getSavepoints().forEach(psp -> {
                psp.setLast(isLast);
                if (isLast != null && !isLast) {
                    psp.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
                }
            });

            BackupObject targetItem = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
            AccountTapeBackupObjectResponse response = null;

            if (targetItem == null) { // first run
                // First run: the whole object is accounted on the cartridge, and only this branch
                // sets the response used below.
                AccountTapeBackupObjectRequest request = AccountTapeBackupObjectRequest.createRequest(backupObject, targetCartridge);

                response = tapeBackupService.accountBackupObject(request);
            } else {
                // account each savepoint
                for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
                    // Later runs account each savepoint against the existing backup object; the
                    // responses are not kept.
                    AccountTapeBackupObjectSavepointRequest request = AccountTapeBackupObjectSavepointRequest.createRequest(targetCartridge, targetItem, psp);

                    tapeBackupService.accountBackupObjectSavepoint(request);
                }
            }

            if (response != null) {
                // Only the first run stores the new target vid; on later runs it is already set.
                sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));
                gr.save(sourceObject);
            }

            // Custom retention applies only when both the type and a positive count are given; the
            // job's own retention is then switched off for that savepoint.
            if (customKeepSavepointCount != null && customKeepSavepointType != null && customKeepSavepointCount > 0) {
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
                //get Last Savepoint
                Savepoint sp = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("created").max(1), "backupObjectSavepointId", bo.getId());
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(sp.getCreated(), customKeepSavepointType, customKeepSavepointCount);
                sp.setExpirationDate(expired);
                sp.setUseJobRetention(false);
                gr.save(sp);
            }

            if (encryptionJob.getBackupEncryptionInfo() != null && encryptionJob.getBackupEncryptionInfo().isUseBackupEncryption()) {
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
                Savepoint sp = null;
                // No ordering is given to the query, so "last" below means last in the returned
                // list.
                List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
                if (spList != null && !spList.isEmpty()) {
                    // take the last savepoint that is valid and not pending removal
                    for (int i = spList.size() - 1; i >= 0; i--) {
                        Savepoint savepoint = spList.get(i);
                        if (!savepoint.getCheckState().isFederatedRepositoryInvalidState() && !savepoint.isPendingRemoval()) {
                            sp = savepoint;
                            break;
                        }
                    }
                }
                BackupEncryptionInfo encryptionInfo = encryptionJob.getBackupEncryptionInfo();
                updateSavepointOptions(sp, sourceObject, encryptionInfo);
                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest(sp).setBackupEncryptionInfo(encryptionInfo);
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    // Unlike the repository path, the edited metadata is only stored on the
                    // savepoint entity, with no updateSavepointMetadata call.
                    String metadata = new String(savepointMetadata);
                    sp.setMetadata(metadata);
                    gr.save(sp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            Job job = gr.reattach(jes.getJob());
            updateJobEncryptionState(job.getJobOptions());
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
        updateJobNameInBackupObject(sourceObject);

        applyEditChanges(sourceObject, srcInfo);
    }

    /**
     * Extracts the backup object from the plugin's last job state. It returns null when there is
     * no state, when the state is of an unrecognized type (with a warning), or when the run was
     * stopped and the object or its single savepoint is missing. A run that was not stopped throws
     * instead. Example: a stopped run with zero savepoints returns null, while a completed run
     * with two savepoints throws.
     */
    private AbstractPluginBackupObject getTargetPluginBackupObject(RunDataCopyResponse runDataCopyResponse, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

        if (lastJobState == null) {
            return null;
        }

        AbstractPluginBackupObject backupObject;
        // Only VM backup and backup copy finished states carry a backup object here.
        if (lastJobState instanceof VmBackupFinishedJobStateInfo) {
            backupObject = ((VmBackupFinishedJobStateInfo) lastJobState).getBackupObject();
        } else if (lastJobState instanceof BackupCopyFinishedJobStateInfo) {
            backupObject = ((BackupCopyFinishedJobStateInfo) lastJobState).getBackupObject();
        } else {
            alerter.l7warn("services.jobrunner.jo.action.backup.no.valid.response", new Object[]{srcInfo.getName()});
            return null;
        }

        if (backupObject == null) {
            if (wasStopped) {
                return null;
            } else {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo1", new Object[]{srcInfo.getName()}));
            }
        }

        // Exactly one savepoint is required; both zero and several count as missing.
        if (backupObject.getSavepoints() == null || backupObject.getSavepoints().size() != 1) {
            if (wasStopped) {
                return null;
            } else {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.sp", new Object[]{srcInfo.getName()}));
            }
        }

        // Child status and child UUIDs are set before the object is returned for accounting.
        updateChildBackupObjectInfo(srcInfo, backupObject);

        return backupObject;
    }

    /**
     * Marks the plugin object as child or not from the source info. For a non-child, it gathers
     * the child backup object UUIDs from each savepoint through the integration registered for the
     * source's hypervisor type. Duplicates are merged through a set, so the stored list's order is
     * not defined.
     */
    private void updateChildBackupObjectInfo(SourceObjectInfo srcInfo, AbstractPluginBackupObject backupObject) {
        backupObject.setIsChild(srcInfo.getIsChild());

        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(srcInfo.getHvType());

        if (!backupObject.getIsChild()) {
            Set<String> childBackupObjectUuids = new HashSet();

            for (AbstractPluginSavepoint savepoint : backupObject.getSavepoints()) {
                List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);

                if (savepointChildBackupObjectUuids != null && !savepointChildBackupObjectUuids.isEmpty()) {
                    childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                }
            }

            backupObject.setChildBackupObjectUuids(new ArrayList(childBackupObjectUuids));
        }
    }

    /**
     * Errors are only logged, so a failed job-name update never fails the run.
     */
    private void updateJobNameInBackupObject(SourceObject sourceObject) {
        try {
            BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (bo != null)
                backupService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Throws when no backup object was recorded for the source object. The pending edits are then
     * applied and saved inside a write closure on a freshly reattached copy.
     */
    private void applyEditChanges(SourceObject sourceObject, SourceObjectInfo srcInfo) throws JobRunnerException {
        if (sourceObject.getTargetVid() == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo2", new Object[]{srcInfo.getName()}));
        }

        try {
            SourceObject finalSourceObject = sourceObject;
            gr.write(() -> {
                SourceObject so = gr.reattach(finalSourceObject);
                so.applyEditChanges();
                gr.save(so);
            });
        } catch (Exception e) {
            throw new JobRunnerException(e);
        }
    }

    /**
     * Picks how many disks to process at once from the first load holder that has a generic-task
     * load. A count of 0 is rejected. After a generic transporter error, the count is capped at 2
     * while retryCounter is at most 1 and at 1 after that. Example: a load of 4 gives 4 without an
     * error, 2 with an error on retry 1, and 1 on retry 3.
     */
    public Integer determineProcessedDiskCount(boolean genericTransporterErrorEncountered, Map<Long, LoadDetailsHolder> allocatedLoad, Integer retryCounter) {
        Integer disksToProcess = 0;


        // Only the first holder with a generic-task load counts; the order of the values follows
        // the map passed in.
        for (LoadDetailsHolder loadHolder : allocatedLoad.values()) {
            if (loadHolder.hasLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK)) {
                disksToProcess = loadHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
                break;
            }
        }

        if (disksToProcess == 0) {
            throw new FeatureNotSupportedException("disksToProcess=0");
        }
        if (genericTransporterErrorEncountered) {
            if (retryCounter <= 1) {
                disksToProcess = Math.min(disksToProcess, 2);
            } else {
                disksToProcess = Math.min(disksToProcess, 1);
            }
        }
        return disksToProcess;
    }

    /**
     * Returns true only when a run that was not stopped reports a missing source disk and the VM's
     * inventory refresh succeeds. A failed refresh is logged and returns false.
     */
    public boolean detectInvalidDiskMappingError(SourceObjectInfo srcInfo, RunDataCopyResponse runDataCopyResponse, StopListener stopListener) {
        if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
            return false;
        }

        if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.SOURCE_DISK_MISSING)) {
            alerter.l7info("hyperv.services.jobrunner.jo.action.source.disk.missing");

            // refresh disks of the VM
            try {
                // The VM is loaded again by vid so that the refresh works on the current inventory
                // item.
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, srcInfo.getVid());
                hypervisorDiscoveryService.refresh(vm, stopListener);


                return true;
            } catch (Exception e) {
                alerter.error(e);
            }
        }

        return false;
    }

    /**
     * Reads the job's keepImmutableCount through the source object in a read closure; a null value
     * or any error gives 0.
     */
    private int getImmutableDayCount(SourceObject sourceObject) {
        int immutableDayCount = 0;
        try {
            JobOptions jobOptions = (JobOptions) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    SourceObject localJobObject = gr.reattach(sourceObject);
                    return (T) localJobObject.getJob().getJobOptions();
                }
            });

            immutableDayCount = jobOptions.getKeepImmutableCount() != null ? jobOptions.getKeepImmutableCount() : 0;
        } catch (Exception e) {
            alerter.error(e);
        }

        return immutableDayCount;
    }

    /**
     * The setting defaults to false; each call that returns true logs a message, so callers log
     * once per new disk.
     */
    private boolean shouldSkipNewDisk() {
        boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.disk", false);

        if (value) {
            alerter.l7info("services.job.ict.skip.new.disk");
        }

        return value;
    }

    /**
     * Reads the system.job.block.size setting on every call.
     */
    public Integer getBlockSize() {
        return settingsService.getIntegerValue("system.job.block.size");
    }

    /**
     * Reads the job's encryption password id, then creates encryption options for the savepoint or
     * updates the existing ones. A new options entity is saved before it is attached to the
     * savepoint, and the savepoint itself is saved by the caller. Errors are only logged.
     */
    private void updateSavepointOptions(Savepoint sp, SourceObject sourceObject, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            JobOptions jobOptions = (JobOptions) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    SourceObject localJobObject = gr.reattach(sourceObject);
                    return (T) localJobObject.getJob().getJobOptions();
                }
            });

            SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.getSavepointEncryptionOptions(sp);
            if (spEncryptOption == null) {
                spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo, sp, jobOptions.getEncryptionPasswordId());
                spEncryptOption = gr.save(spEncryptOption);
                sp.setSavepointEncryptionOptions(spEncryptOption);
            } else {
                spEncryptOption = savepointEncryptionOptionsService.updateSavepointEncryptionOptions(spEncryptOption, backupEncryptionInfo, sp, jobOptions.getEncryptionPasswordId());
                gr.save(spEncryptOption);
            }

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Copies the current encryption mode and password id into the "previous" fields, so that after
     * a successful run both sets match.
     */
    private void updateJobEncryptionState(JobOptions jobOptions) {
        jobOptions = gr.reattach(jobOptions);

        jobOptions.setPreviousBackupEncryptionMode(jobOptions.getBackupEncryptionMode());
        jobOptions.setPreviousEncryptionPasswordId(jobOptions.getEncryptionPasswordId());

        gr.save(jobOptions);
    }

    /**
     * Maps the resolver's NIC identifier to its component mapping for each savepoint NIC that has
     * one, skipped mappings included. Unlike createNicMappingForRecovery, a missing selection
     * gives an empty map instead of an exception.
     */
    public Map<String, ComponentMapping> createNicToComponentMappingForRecovery(SourceObject sourceObject, SavepointSelectionResponse selectionResult, MappingResolver mappingResolver) {
        Map<String, ComponentMapping> result = new HashMap();

        if (selectionResult == null || !selectionResult.hasSavepoint()) {
            return result;
        }

        // build mapping - nicMapping
        Map<String, ComponentMapping> bySourceVid = new HashMap(4);
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                bySourceVid.put(cm.getSourceVid(), cm);
            }
        }

        for (Nic vn : selectionResult.getSavepoint().getVirtualNics()) {
            ComponentMapping mapping = bySourceVid.get(InventoryTypeService.toVid(vn));

            if (mapping != null) {
                result.put(mappingResolver.resolveNicSourceIdentifier(vn), mapping);
            }
        }

        return result;
    }

    /**
     * Maps each VM NIC whose source network has a network mapping rule to that rule. It uses the
     * same ALWAYS-mode and non-empty-list conditions as the NIC mapping, so other modes give an
     * empty map. NICs without a network or a rule are skipped silently.
     */
    public Map<String, NetworkMapping> createNicToNetworkMappingRule(JobOptions jobOptions, VirtualMachine sourceVm, MappingResolver mappingResolver) {
        Map<String, NetworkMapping> result = new HashMap();

        List<String> mappingList = getNetworkMappingVidList(jobOptions);

        if (!JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(jobOptions.getNetworkMappingMode()) || mappingList == null || mappingList.isEmpty()) {
            return result;
        }

        // build network mapping by source network vid
        Map<String, NetworkMapping> bySourceVid = new HashMap();
        // If two rules share a source network vid, the later one in the loaded list wins.
        for (NetworkMapping networkMapping : (List<NetworkMapping>) InventoryUtils.get(gr, mappingList)) {
            bySourceVid.put(networkMapping.getSourceNetworkVid(), networkMapping);
        }

        for (VmVirtualNic vn : sourceVm.getVirtualNics()) {
            Net sourceNetwork = vn.getNetwork();

            if (sourceNetwork == null) {
                continue;
            }

            NetworkMapping networkMapping = bySourceVid.get(InventoryTypeService.toVid(sourceNetwork));

            if (networkMapping != null) {
                result.put(mappingResolver.resolveNicSourceIdentifier(vn), networkMapping);
            }
        }

        return result;
    }

    private List<String> getNetworkMappingVidList(JobOptions jobOptions) {
        try {
            // The list is loaded inside the read closure so that it can be used after the closure
            // returns. Any failure is logged and gives null, which callers treat as having no
            // rules.
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() { // local session needed
                @Override
                public <T> T execute() throws Exception {
                    JobOptions localJobOptions = gr.reattach(jobOptions);
                    gr.initialize(localJobOptions.getNetworkMappingVidList());
                    return (T) localJobOptions.getNetworkMappingVidList();
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }

    }
}
