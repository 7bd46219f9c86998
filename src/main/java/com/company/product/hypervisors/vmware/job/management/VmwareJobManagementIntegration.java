package com.company.product.hypervisors.vmware.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * VMware job management hooks. Replication and recovery targets are checked against the VMware
 * inventory types (host, datastore, network and VM folder, in that order). Flash boot, failover and
 * failback jobs are rejected on save: no data copy of VMware runs them. Failover and failback site
 * recovery actions keep their details through the shared operations.
 */
@Component
public class VmwareJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    private static final int VALID_TARGET_COUNT = 4;
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_VM_FOLDER_INDEX = 3;

    private static final Set<String> VALID_TARGET_LU = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(),
            VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(),
            VmwareConstants.TYPE.VMWARE_ESX.getTypeName());

    private static final Set<String> VALID_TARGET_STORAGE = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName());

    private static final Set<Job.TYPE> UNSUPPORTED_JOB_TYPES = CollectionUtils.set(
            Job.TYPE.FLASH_BOOT, Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REAL_TIME_REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.REAL_TIME_REPLICATION);

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup, boolean toOriginalLocation) {
        assertJobTypeSupported(jobType);
        if (rawTargets == null || rawTargets.length != VALID_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                    rawTargets == null ? 0 : rawTargets.length, VALID_TARGET_COUNT));
        }
        String targetLuVid = rawTargets[JS_LU_INDEX];
        String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
        String targetNetVid = rawTargets[JS_NETWORK_INDEX];
        String targetVmFolderVid = rawTargets[JS_VM_FOLDER_INDEX];
        if (StringUtils.isNotBlank(targetLuVid) && !VALID_TARGET_LU.contains(InventoryTypeService.fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
        }
        if (StringUtils.isNotBlank(targetStorageVid)
                && !VALID_TARGET_STORAGE.contains(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
        }
        if (StringUtils.isNotBlank(targetNetVid) && !NetworkUtils.isSkipNetworkAdapter(targetNetVid) && !NetworkUtils.isSpecialTarget(targetNetVid)
                && !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
        }
        if (StringUtils.isNotBlank(targetVmFolderVid)
                && !VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName().equals(InventoryTypeService.fromVid(targetVmFolderVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
        }
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetVid);
        vidList.add(targetVmFolderVid == null ? StringUtils.EMPTY : targetVmFolderVid);
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // The datastores of the targets are kept in the component mappings of the job object.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        getOperation(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        getOperation(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        getOperation(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        getOperation(action.getType()).createDto(action, actionDto);
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // The original location of a VMware VM is kept with the VM (its original info).
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // VMware jobs have no child job objects.
    }

    @Override
    public void assertJobTypeSupported(Job.TYPE jobType) {
        if (UNSUPPORTED_JOB_TYPES.contains(jobType)) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.type.not.supported"));
        }
    }

    @Override
    public boolean isDirectConnectSupported() {
        return true;
    }

    private ManageSiteRecoveryActionDetailsOperation getOperation(SiteRecoveryAction.TYPE type) {
        switch (type) {
            case VMWARE_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;
            case VMWARE_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
