package com.company.product.hypervisors.hyperv.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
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
import com.company.product.utils.NetworkUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hyper-V job management hooks. Replication, recovery, flash boot and replica failover and failback
 * jobs take container targets of a host, a path and a network; failover and failback site recovery
 * actions go to the operation of their type.
 */
@Component
public class HypervJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    /**
     * Targets hold exactly three entries: host, path and network, in the order of the indexes below.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 3;
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;

    @Override
    public void populateJobContainerTargets(
            final Job.TYPE jobType,
            final List<String> vidList,
            final String[] targets,
            final boolean fromBackup,
            final boolean toOriginalLocation) {
        // Targets are not populated for failover jobs.
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            return;
        }
        if (jobType != Job.TYPE.REPLICATION && jobType != Job.TYPE.RECOVERY_VMS && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE
                && jobType != Job.TYPE.FLASH_BOOT && jobType != Job.TYPE.REPLICA_FAILBACK) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.type.not.supported"));
        }
        if (targets == null || targets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.count",
                    targets == null ? 0 : targets.length, VALID_RECOVERY_TARGET_COUNT));
        }
        final String targetLuVid = targets[JS_LU_INDEX];
        final String targetStorageVid = targets[JS_STORAGE_INDEX];
        final String targetNetworkVid = targets[JS_NETWORK_INDEX];

        if (targetLuVid != null && !isOfType(targetLuVid, HypervConstants.TYPE.HYPERV_HOST)) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.lu"));
        }
        if (StringUtils.isNotBlank(targetStorageVid) && !isOfType(targetStorageVid, HypervConstants.TYPE.HYPERV_PATH)) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.storage"));
        }
        if (StringUtils.isNotBlank(targetNetworkVid) && !NetworkUtils.isSpecialTarget(targetNetworkVid)
                && !isOfType(targetNetworkVid, HypervConstants.TYPE.HYPERV_NETWORK)) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.network"));
        }
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetworkVid);
    }

    private static boolean isOfType(String vid, HypervConstants.TYPE type) {
        return type.getTypeName().equals(InventoryTypeService.fromVid(vid).getOne());
    }

    @Override
    public void updateJobObjectTargetStorages(final Job.TYPE jobType, final JobObject jo) {
        // The job object holds its target path itself.
    }

    @Override
    public void createSiteRecoveryActionDetails(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto) {
        getStrategy(action.getType()).create(action, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final SiteRecoveryActionDto actionDto) {
        getStrategy(existingAction.getType()).update(existingAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final boolean keepPhysicalItems) {
        getStrategy(existingAction.getType()).remove(existingAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto) {
        getStrategy(action.getType()).createDto(action, actionDto);
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(final Job.TYPE jobType, final JobObject jo) {
        // No original location is kept for Hyper-V VMs.
    }

    @Override
    public void createOrUpdateChildJobObject(final Job job, final JobObject jo, final JobDto dto) {
        // Hyper-V jobs have no child job objects.
    }

    private ManageSiteRecoveryActionDetailsOperation getStrategy(final SiteRecoveryAction.TYPE type) {
        switch (type) {
            case HYPERV_FAILOVER:
                return manageSiteRecoveryFailoverActionDetailsOperation;
            case HYPERV_FAILBACK:
                return manageSiteRecoveryFailbackActionDetailsOperation;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + type);
        }
    }
}
