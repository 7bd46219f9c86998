/*
 * Builds the source and target summary entries for one job source object by resolving inventory
 * items through the generic resolver and filling in sizes, savepoint data, parent, power state,
 * networks, storages and job-type-specific fields. createJobObjectSummary resolves each side, and
 * each resolution goes either to the missing-item placeholder or to the full fill-in. Sizes come
 * from the backup object itself, from a NO_DATA marker, or from the JobSummaryIntegration chosen
 * by the source item's hypervisor type. Ransomware threat counts are computed only when
 * after-backup scanning is enabled, and become null on any error.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.RealtimeReplicationAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobObjectSummaryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected PhysicalMachineService physicalMachineService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    /**
     * Both sides use the source object's savepoint VID, so the target's sizes and savepoint
     * timestamp are resolved against the same savepoint as the source's. When the target VID is
     * null, newTargetDto is used as given and may itself be null.
     */
    public JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, MappedItemDto newTargetDto, String jeStepVid) {
        JobObjectSummaryDto dto = new JobObjectSummaryDto();

        String savepointVid = sourceObject.getSavepointVid();

        MappedItemDto sourceDto = createMappedItemDtoForExisting(sourceObject.getSourceVid(), savepointVid, sourceObject, jeStepVid);
        dto.setSource(sourceDto);

        MappedItemDto targetDto = null != sourceObject.getTargetVid()
                ? createMappedItemDtoForExisting(sourceObject.getTargetVid(), savepointVid, sourceObject, jeStepVid)
                : newTargetDto;
        dto.setTarget(targetDto);

        return dto;
    }

    /**
     * An item that does not resolve gets a placeholder entry instead of an exception, so the
     * summary can still be built for deleted or unknown items.
     */
    private MappedItemDto createMappedItemDtoForExisting(String itemVid, @N String savepointVid, SourceObject sourceObject, @N String jeStepVid) {
        MappedItemDto mappedItemDto = new MappedItemDto();

        Identifiable jobItem = InventoryUtils.get(gr, itemVid);
        if (jobItem == null) {
            createMappedItemDtoForMissingItem(itemVid, mappedItemDto);
        } else {
            createMappedItemDtoForExistingItem(itemVid, savepointVid, sourceObject, mappedItemDto, jobItem, jeStepVid);
        }

        return mappedItemDto;
    }

    /**
     * The VID doubles as the display name because no item name is available; size 0, UNKNOWN power
     * state and zero counts mark the row as empty.
     */
    private void createMappedItemDtoForMissingItem(String itemVid, MappedItemDto mappedItemDto) {
        mappedItemDto.setVid(itemVid)
                     .setName(itemVid)
                     .setSizeKb(0L).setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                     .setSavepointCount(0)
                     .setSelectedItemsCount(0);
    }

    /**
     * Fills the entry in a fixed order where later steps may overwrite earlier ones: the savepoint
     * count from HasSavepoints is replaced in the tape-recovery and backup-copy-from-tape
     * branches, and networks are filled from component mappings only when the summary provider
     * left them null or empty.
     */
    private void createMappedItemDtoForExistingItem(String itemVid,
                            @N String savepointVid, SourceObject sourceObject,
                            MappedItemDto mappedItemDto, Identifiable jobItem,
                            @N String jeStepVid) {
        // The item must implement Hierarchical, otherwise the cast throws ClassCastException; the
        // parent itself may be null and is checked before use further down.
        Identifiable sourceParent = (Identifiable) ((Hierarchical) jobItem).getParent();

        //@formatter:off
        long capacityKb;
        long allocatedKb;
        //@formatter:on
        if (sourceObject.getJob().getType() == Job.TYPE.BACKUP_COPY) {
            //BackupCopy supports only BackupObject as source
            BackupObject bo = (BackupObject) jobItem;
            // Forever-incremental repositories report no allocated size, so NO_DATA is used
            // instead of a computed value.
            if (bo.getRepository() != null && bo.getRepository().getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
                allocatedKb = CommonConstants.NO_DATA;
            } else {
                 // Consumed bytes are converted to KB by integer division, e.g. 3,145,728 bytes
                 // gives 3072 KB and 1500 bytes gives 1; missing stats or a null consumed value
                 // give 0.
                 allocatedKb = bo.getStats() != null && bo.getStats().getConsumed() != null ? bo.getStats().getConsumed() / 1024 : 0;
            }
            // The capacity is passed on without any unit conversion, unlike the allocated size
            // above.
            capacityKb = bo.getCapacityKb();//size provided as is!
        } else if (sourceObject.getJob().getType() == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
            // Recovery from tape has no size source in this method, so both values carry the
            // NO_DATA marker.
            capacityKb = CommonConstants.NO_DATA;
            allocatedKb = CommonConstants.NO_DATA;
        } else {
            // All other job types ask the hypervisor integration; a FeatureNotSupportedException
            // thrown there for an unsupported source propagates out of createJobObjectSummary.
            GetMarkedComponentsInfoResponse disksInfoResponse = getMarkedComponentsInfo(InventoryTypeService.toVid(sourceObject),
                    sourceObject.getSourceVid(), sourceObject.getTargetVid(), savepointVid, sourceObject.getJob().getType());
            capacityKb = disksInfoResponse.getCapacityInKb();
            allocatedKb = disksInfoResponse.getAllocatedInKb();
        }
        // When the savepoint does not resolve, the savepoint timestamp stays null.
        HasCreateDate savepointToUse = InventoryUtils.get(gr, savepointVid);
        DateTime savepointName = null == savepointToUse ? null : savepointToUse.getCreated();
        DateTime lastSavePoint = null;
        //@formatter:off
        int savepointCount = 0;
        //@formatter:on
        String localizedLastSavepointBackupType = "";
        // Null means the count was not computed, which differs from zero threats found; it stays
        // null when the item has no savepoints or scanning is disabled.
        Integer detectedThreatCount = null;
        if (jobItem instanceof HasSavepoints) {
            //@formatter:off
            List<Savepoint> savepoints = ((HasSavepoints) jobItem).getSavepoints();
            // Counts every savepoint of the item, not only those created by this job.
            savepointCount = savepoints == null ? 0 : savepoints.size();
            //@formatter:on

            if (null != savepoints && !savepoints.isEmpty()) {
                //@formatter:off
                Savepoint lastSp = resolveLastSavepoint(jeStepVid, savepoints);
                //@formatter:on
                lastSavePoint = lastSp.getCreated();
                // The backup type label is set only for tape storage or for repositories that keep
                // full backups alongside incrementals; for any other storage, or a savepoint type
                // other than the three checked, it stays an empty string.
                Identifiable backupStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());

                if (backupStorage instanceof TargetTapeBackupStorage ||
                        backupStorage instanceof BackupRepository && ((BackupRepository) backupStorage).isIncrementalWithFullBackup()) {
                    //determine backup type
                    if (Savepoint.TYPE.FULL == lastSp.getType()) {
                        //@formatter:off
                        localizedLastSavepointBackupType = Lang.get("common.backup.type.full");
                        //@formatter:on
                    } else if (Savepoint.TYPE.INCREMENTAL == lastSp.getType()) {
                        //@formatter:off
                        localizedLastSavepointBackupType = Lang.get("common.backup.type.incremental");
                        //@formatter:on
                    } else if (Savepoint.TYPE.UNKNOWN == lastSp.getType()) {
                        //@formatter:off
                        localizedLastSavepointBackupType = Lang.get("common.unknown");
                        //@formatter:on
                    }
                }

                Job job = sourceObject.getJob();
                // Threat counting runs only on a non-empty savepoint list; an empty or null list
                // leaves detectedThreatCount null.
                detectedThreatCount = getDetectedThreatCount(savepoints, job.getHvType(), job.getType());
            }
        }

        mappedItemDto.setVid(itemVid)
                     .setName(jobItem.getName())
                     .setSizeKb(capacityKb)
                     .setAllocatedKb(allocatedKb)
                     .setSavepointTimestamp(savepointName)
                     .setLastSavepointTimestamp(lastSavePoint)
                     .setLocalizedLastSavepointBackupType(localizedLastSavepointBackupType);
        // Resolves the same target storage VID again; the result is used only in the
        // backup-copy-from-tape branch.
        Identifiable targetStorageType=InventoryUtils.get(gr,sourceObject.getTargetStorageVid());
        boolean isRecoveryTapeBackup = sourceObject.getJob().isRecoveryTapeBackup();
        // For tape recovery from a cartridge, the parent VID stays the direct parent cartridge,
        // while the parent name lists every cartridge that holds this backup object.
        if(isRecoveryTapeBackup && sourceParent instanceof TapeCartridge) {
            //@formatter:off
            Set<String> parentNames=new HashSet<>();
            BackupObject bo = (BackupObject) jobItem;
            Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
            for (TapeCartridge cartridge : cartridges) {
                if (cartridge.getName() != null) {
                    parentNames.add(cartridge.getName());
                }
            }
            // Set.toString with its brackets removed, e.g. cartridges T1 and T2 give "T1, T2"; the
            // order follows HashSet iteration, not name order.
            String parentName = parentNames.toString().replace("[", "").replace("]", "");
            mappedItemDto.setParentVid(InventoryTypeService.toVid(sourceParent)).setParentName(parentName);
            // Overrides the count taken earlier and reads the backup object's own savepoint list.
            savepointCount = bo.getSavepoints().size();
        //@formatter:on
        }else if(sourceObject.getJob().getType()==Job.TYPE.BACKUP_COPY && sourceParent instanceof TapeCartridge){
            // For a backup copy whose source sits on a cartridge, the parent shown is the target
            // storage, not the cartridge; both fields become null when the storage does not
            // resolve.
            mappedItemDto.setParentVid(targetStorageType!=null?InventoryTypeService.toVid(targetStorageType):null).setParentName(targetStorageType!=null?targetStorageType.getName():null);
            //@formatter:off
            List<Savepoint> savepoints = ((BackupObject) jobItem).getSavepoints();
            savepointCount = savepoints.size();
            // Recomputed here from the backup object's savepoints even if the HasSavepoints block
            // already set it, so this value wins.
            detectedThreatCount = getDetectedThreatCount(savepoints, sourceObject.getJob().getHvType(),
                    sourceObject.getJob().getType());
        } else{
        //@formatter:on
            if (sourceParent != null) {
                mappedItemDto.setParentVid(InventoryTypeService.toVid(sourceParent)).setParentName(sourceParent.getDisplayName());
            }
            // Discovery item data is filled only in this default branch, never for the two tape
            // cases above.
            if (jobItem instanceof DiscoveryItemAware) {
                DiscoveryItem di = ((DiscoveryItemAware) jobItem).getDiscoveryItem();
                String diVid = InventoryTypeService.toVid(di);
                String diName = di.getName();
                mappedItemDto.setDiVid(diVid).setDiName(diName);
            }
        }
        if (jobItem instanceof VmSummaryProvider) {
            // The provider's power state is converted to the API enum by DtoHelperService.
            ApiConstants.JOB_OBJECT_POWER_STATE powerState = DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, ((VmSummaryProvider) jobItem).getPowerState());
            mappedItemDto.setPowerState(powerState)
                         .setNetworks(((VmSummaryProvider) jobItem).getNetworks())
                         .setStorages(getStorages(isRecoveryTapeBackup, (VmSummaryProvider) jobItem))
                         .setSubType(((VmSummaryProvider) jobItem).getSubType());
        }

         //fill up components mapping summary
         if (jobItem instanceof VirtualMachine && CollectionUtils.isNullOrEmpty(mappedItemDto.getNetworks())) {
             // Fallback for VMs whose provider gave no networks: only the mapped network names are
             // used, and the mapped storages are ignored here.
             Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = getMappedComponentType(sourceObject.getComponentMappings());
             mappedItemDto.setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS));
         }
        if(jobItem instanceof NasFileShare) {
            // Selected items are counted as component mappings, e.g. three mapped folders give 3.
            mappedItemDto.setPath(((NasFileShare) jobItem).getPath())
                    .setConnectionType(((NasFileShare) jobItem).getConnectionType().toString())
                    .setSelectedItemsCount(sourceObject.getComponentMappings().size());
        }
        // Only file-level jobs on physical machines report host and selection count; other job
        // types on the same machine skip this.
        if((jobItem instanceof PhysicalMachine) && sourceObject.getJob().getType().equals(Job.TYPE.FILE_LEVEL)) {
            mappedItemDto.setHostnameOrIp(((PhysicalMachine)jobItem).getHostnameOrIp());
            mappedItemDto.setSelectedItemsCount(sourceObject.getComponentMappings().size());
        }
        // RPO is reported only while the job is RUNNING and otherwise becomes -1, e.g. an RPO of
        // 15 on a stopped job gives -1; a missing journal size becomes 0.
        if (sourceObject.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION && sourceObject.getTargetVid() != null) {
            RealtimeReplicationAware targetVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetVm != null) {
                Integer rpo = targetVm.getRpo();
                Long journalSize = targetVm.getJournalSize();
                mappedItemDto.setJournalSize(journalSize == null ? 0 : journalSize)
                        .setRpo(rpo != null && Job.STATUS.RUNNING.equals(sourceObject.getJob().getStatus()) ? rpo : -1);
            }
        }
        // Set last so that the overrides from the branches above are the ones stored.
        mappedItemDto.setSavepointCount(savepointCount)
                .setDetectedThreatCount(detectedThreatCount);
    }

    /**
     * Counts savepoints whose last ransomware scan status is INFECTED, e.g. four savepoints with
     * two infected give 2. Returns null when scanning after backup is disabled for this hypervisor
     * and job type, and any Throwable also yields null so a scan lookup failure never breaks the
     * summary.
     */
    private Integer getDetectedThreatCount(List<Savepoint> savepoints, CommonConstants.HvType hvType, Job.TYPE jobType) {
        try {
            if (!ransomwareScanConfigurationService.isRansomwareScanAfterBackupEnabled(hvType, jobType)) {
                return null;
            }
            int count = 0;
            for (Savepoint savepoint : savepoints) {
                SavepointRansomwareScan.SCAN_STATUS scanStatus = savepoint.getLastSavepointRansomwareScanStatus();
                if (SavepointRansomwareScan.SCAN_STATUS.INFECTED.equals(scanStatus)) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * With a step VID, picks the savepoint created by that job execution step; the loop does not
     * break, so with several matches the last in list order wins. With no match or no step VID it
     * falls back to the list's last element, so the caller must pass a non-empty list.
     */
    private Savepoint resolveLastSavepoint(String jeStepVid, List<Savepoint> savepoints) {
        //@formatter:on
        Savepoint lastSp = null;

        //@formatter:off
        if (jeStepVid != null) {
            //@formatter:on
            Long jeStepId = InventoryTypeService.getIdFromVid(jeStepVid);
            for (Savepoint sp : savepoints) {
                if (Objects.equals(sp.getJobExecutionStepId(), jeStepId)) {
                    //@formatter:off
                    lastSp = sp;
                    //@formatter:on
            }
        }
        }

        if (lastSp == null) {
            //@formatter:off
            lastSp = savepoints.get(savepoints.size() - 1);
            //@formatter:on
        }
        return lastSp;
    }

    /**
     * Convenience overload that takes the VID, source, target, savepoint and job type from the
     * source object itself.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(SourceObject sourceObject) {
        //@formatter:off
        return getMarkedComponentsInfo(
                InventoryTypeService.toVid(sourceObject),
                sourceObject.getSourceVid(), sourceObject.getTargetVid(), sourceObject.getSavepointVid(), sourceObject.getJob().getType());
        //@formatter:on
    }

    /**
     * Tries the cases in order: a hypervisor-aware source goes to its integration, an unresolved
     * source gives NO_DATA, and a VM type assignable to a tenant, seen by a non-master tenant in
     * multitenancy mode, gives EMPTY. Anything else throws FeatureNotSupportedException.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid,
            Job.TYPE jobType) {
        Identifiable sourceItem = InventoryUtils.get(gr, sourceVid);
        if (sourceItem instanceof HypervisorTypeAware) {
            CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();
            //@formatter:off
            BackupObject.SOURCE_TYPE sourceType = sourceItem instanceof BackupObject ?
                    ((BackupObject) sourceItem).getSourceType() : null;
            // The integration is looked up by the source item's hypervisor type in the locator's
            // map.
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
            return integration.collectComponentsInfo(vid, sourceVid, targetVid, savepointVid, jobType, sourceType);
            //@formatter:on
            //@formatter:off
        } else if (sourceItem == null) {
            return GetMarkedComponentsInfoResponse.NO_DATA;
                            }

       // Reached only when the source resolved but is not hypervisor-aware; its type is then read
       // from the VID itself rather than from the resolved item.
       if (MultitenancyInfoService.isMultitenancyModeEnabled()){
            if( !MultitenancyInfoService.isMasterTenant()
                && ValidationUtils.isValidVid(sourceVid)) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
                if( CanAssignToTenant.class.isAssignableFrom(typeInfo.getClazz()) &&
                    VirtualMachine.class.isAssignableFrom(typeInfo.getClazz()) ) {
                    return GetMarkedComponentsInfoResponse.EMPTY;
                }
            }                                                                             
        }

        throw new FeatureNotSupportedException("unsupported source");
        //@formatter:on

    }

    /**
     * Splits component mappings into mapped storage names and mapped network names. Both keys are
     * always present, possibly with empty sets, and duplicate names collapse into one entry.
     */
    public Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> getMappedComponentType(List<? extends ComponentMapping> componentMappings) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = new HashMap<>(2);

        Set<String> mappedStorages = new HashSet<>(2);
        Set<String> mappedNetworks = new HashSet<>(2);

        for (ComponentMapping cm : componentMappings) {
            // A mapping without a target VID names its target only by text and is never resolved.
            if (cm.getTargetVid() == null) {
                //@formatter:off
              //manual mapping to storage given by name only:
              //add the target only when the source is a virtual disk
              if (cm.getTarget() != null && !cm.getTarget().isEmpty() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                  // Normalized with Windows separators, e.g. "ds1/vm/disk.vmdk" becomes
                  // "ds1\vm\disk.vmdk", so equal paths written with different separators collapse
                  // in the set.
                  mappedStorages.add(FilenameUtils.normalize(cm.getTarget(), false));
              }
                //@formatter:on
                continue;
            }

            // special network targets get a localized name
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && NetworkUtils.isSpecialTarget(cm.getTargetVid())) {
                // Special network targets are not inventory items, so they are turned into a
                // localized label instead of being resolved.
                mappedNetworks.add(getSpecialMappedNetworkName(cm.getTargetVid()));
                continue;
            }

            //@formatter:off
            Identifiable target = InventoryUtils.get(gr, cm.getTargetVid());
            // Targets that do not resolve are skipped without an error.
            if (target == null) {
            //@formatter:on
                continue;
            }

            // Resolved targets that are neither Storage nor Net are ignored.
            if (target instanceof Storage) {
                mappedStorages.add(target.getName());
            } else if (target instanceof Net) {
                mappedNetworks.add(target.getName());
            }
        }

        //@formatter:off
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES, mappedStorages);
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS, mappedNetworks);
        //@formatter:on

        return mappedComponents;
    }


    /**
     * Returns null when the savepoint VID is invalid or does not resolve; otherwise returns the
     * savepoint's creation time.
     */
    public DateTime getTargetSavepointTimestamp(SourceObject sourceObject) {
        DateTime timestamp = null;
        String savepointVid = sourceObject.getSavepointVid();
        if (ValidationUtils.isValidVid(savepointVid)) {
            //@formatter:off
            HasCreateDate savepointToUse = InventoryUtils.get(gr, savepointVid);
            //@formatter:on
            if (savepointToUse != null) {
                timestamp = savepointToUse.getCreated();
            }
        }
        return timestamp;
    }

    /**
     * Only the isolated and not-connected special VIDs have labels; any other special VID throws
     * FeatureNotSupportedException.
     */
    private String getSpecialMappedNetworkName(String targetVid) {
        if (NetworkUtils.isIsolatedNetwork(targetVid)) {
            return Lang.get("network.mapping.services.job.isolated.connect");
        } else if (NetworkUtils.isNotConnectToNetwork(targetVid)) {
            return Lang.get("network.mapping.services.job.not.connect");
        }

        throw new FeatureNotSupportedException("Unsupported special network VID: " + targetVid);
    }

    /**
     * When recovering from tape, a backup object's storage names come from the tape backup service
     * instead of the item's own list.
     */
    private Collection<String> getStorages(boolean isRecoveryTapeBackup, VmSummaryProvider jobItem) {
        if ( isRecoveryTapeBackup && jobItem instanceof BackupObject ) {
            //@formatter:off
            return tapeBackupService.getStorageNames( (BackupObject) jobItem );
            //@formatter:on
        } else {
            return jobItem.getStorages();
        }
    }
}
