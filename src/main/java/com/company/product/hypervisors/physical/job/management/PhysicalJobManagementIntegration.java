/*
 * Validates and records recovery targets for physical machines, and answers the job-management
 * integration's other questions for them. For flash boot and VM recovery jobs,
 * populateJobContainerTargets takes a four-slot target array, checks each slot's VMware inventory
 * type, and only then appends all four VIDs, in slot order, to the caller's list. File-level jobs
 * and source types get their own component identifier type and a fixed set of backup repository
 * types. Every other type falls back to the VID identifier or the interface default. After
 * injection, the bean passes itself to the jobs alerter.
 */
package com.company.product.hypervisors.physical.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring singleton component; field injection completes before the PostConstruct init runs.
 */
@Component
public class PhysicalJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    @Qualifier(value = "AlerterJobs")
    private Alerter alerter;

    /**
     * rawActualTargets must hold exactly this many entries; the four index constants below give
     * each slot's meaning.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;
    /**
     * Slot order is LU, storage, network, VM folder, and the VIDs are appended to vidList in that
     * same order.
     */
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_VM_FOLDER_INDEX = 3;

    /**
     * Inventory type names accepted in the LU slot: cluster, resource pool or ESX host.
     */
    private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(),
            VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(),
            VmwareConstants.TYPE.VMWARE_ESX.getTypeName()
    );
    /**
     * Type names accepted in the storage slot: a datastore or a datastore cluster.
     */
    private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName()
    );
    /**
     * The only type name accepted in the VM folder slot.
     */
    private static final Set<String> VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName()
    );

    /**
     * Runs after the alerter has been injected, so the call below sees a non-null alerter.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Every check runs before the first add, so a rejected target array leaves vidList unchanged;
     * a blank slot passes its type check.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawActualTargets, boolean fromBackup, boolean toOriginalLocation) {
        // Other job types return at once and add nothing to vidList.
        if (jobType != Job.TYPE.FLASH_BOOT && jobType != Job.TYPE.RECOVERY_VMS && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE) {
            return;
        }

        // The message gets the actual count (0 for null) and the expected 4; for example, a
        // three-element array reports 3 and 4.
        if (rawActualTargets == null || rawActualTargets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count", rawActualTargets == null ? 0 : rawActualTargets.length, VALID_RECOVERY_TARGET_COUNT));
        }
        String targetNetVid = rawActualTargets[JS_NETWORK_INDEX];
        // The network slot passes when it is blank, a skip-adapter marker or a special target;
        // anything else must resolve to the VMware network type.
        if (StringUtils.isNotBlank(targetNetVid) && !NetworkUtils.isSkipNetworkAdapter(targetNetVid) && !NetworkUtils.isSpecialTarget(targetNetVid) && !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
        }
        String targetLuVid = rawActualTargets[JS_LU_INDEX];
        String targetStorageVid = rawActualTargets[JS_STORAGE_INDEX];
        String targetVmFolderVid = rawActualTargets[JS_VM_FOLDER_INDEX];


        /*
         * Check if lu, storage and vm folder are valid types.
         */
        if (StringUtils.isNotBlank(targetLuVid) && !VALID_TARGET_LU_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
        }

        // A blank storage VID skips the check; a non-blank one must resolve to a datastore or
        // datastore cluster type.
        if (StringUtils.isNotBlank(targetStorageVid) && !VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
        }

        if (StringUtils.isNotBlank(targetVmFolderVid) && !VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetVmFolderVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
        }

        // Blank slots are appended as they are, except a null folder, which becomes an empty
        // string; {clusterVid, null, "", null} adds clusterVid, null, "", "".
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetVid);
        vidList.add(targetVmFolderVid == null ? StringUtils.EMPTY : targetVmFolderVid);
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // Nothing for physical machines
    }

    @Override
    public void createSiteRecoveryActionDetails(final SiteRecoveryAction siteRecoveryAction, final SiteRecoveryActionDto siteRecoveryActionDto) {
        // Nothing for physical machines
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto dto) {
        // Nothing for physical machines
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction action, boolean preventModification) {
        // Nothing for physical machines
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction siteRecoveryAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        // Nothing for physical machines
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // Nothing for physical machines
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto jobDto) {
        // Nothing for physical machines
    }

    @Override
    public IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        // Only file-level jobs map components by identifier; any other type, null included, maps
        // by VID.
        if (jobType == Job.TYPE.FILE_LEVEL) {
            return IDENTIFIER_TYPE.IDENTIFIER;
        }
        return IDENTIFIER_TYPE.VID;
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        // Calling equals on the constant keeps a null sourceType on the default branch. The twelve
        // file-level types go into a new ArrayList on each call, so a caller can change the
        // returned list.
        if (BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
            return new ArrayList<>(Arrays.asList(BackupRepository.TYPE.SHARE, BackupRepository.TYPE.NFS_SHARE, BackupRepository.TYPE.AMAZON_EBS,
                    BackupRepository.TYPE.LOCAL, BackupRepository.TYPE.AMAZON_S3, BackupRepository.TYPE.DEDUPLICATION_APPLIANCE,
                    BackupRepository.TYPE.WASABI, BackupRepository.TYPE.BACKBLAZE, BackupRepository.TYPE.AZURE_BLOB,
                    BackupRepository.TYPE.S3_COMPATIBLE, BackupRepository.TYPE.QUOBJECT, BackupRepository.TYPE.FEDERATED));
        } else {
            // All non-file-level source types use the interface's default repository list.
            return JobManagementIntegration.super.getSupportedRepoTypes(sourceType);
        }
    }

    @Override
    public boolean isDirectConnectSupported() {
        // Physical machines always report direct connect as supported.
        return true;
    }
}
