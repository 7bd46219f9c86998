/*
 * Validates the recovery targets that a VME recovery job is given and, when they pass, appends
 * them to a caller-supplied vid list. It runs as a Spring component behind the
 * JobManagementIntegration contract. The four site recovery action methods all go through
 * getStrategy, which throws for every type, so each of them fails with
 * FeatureNotSupportedException. The target-storage, original-location and child-object hooks do
 * nothing, and direct connect is reported as unsupported.
 */
package com.company.product.hypervisors.vme.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.NetworkUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class VmeJobManagementIntegration implements JobManagementIntegration {

    /**
     * The targets array must have exactly this many slots, read at the fixed positions given by
     * the JS_ constants below.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;

    // 0 - LU Id. null - choose locally
    private static final int JS_LU_INDEX = 0;

    // 1 - storage id
    private static final int JS_STORAGE_INDEX = 1;

    // 2 - network id
    private static final int JS_NETWORK_INDEX = 2;

    // 3 - Group id. null - do not use Groups
    private static final int JS_GROUP_INDEX = 3;

    /**
     * Checks run in a fixed order: the job type, then the slot count, then storage, network, LU
     * and group, so the first failing rule decides the message. For example, targets {null,
     * storageVid, "", null} with RECOVERY_VMS passes every check and appends null, storageVid, "",
     * "" to vidList.
     */
    @Override
    public void populateJobContainerTargets(
            final Job.TYPE jobType,
            final List<String> vidList,
            final String[] targets,
            final boolean fromBackup,
            final boolean toOriginalLocation) {
        // Replica failover returns before any check and leaves vidList unchanged.
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            return;
        }
        if (jobType != Job.TYPE.RECOVERY_VMS && jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE) {
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.type.not.supported"));
        }

        // A null array is reported with a count of 0 in the error message.
        if ((targets == null) || (targets.length != VALID_RECOVERY_TARGET_COUNT)) {
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.bad.job.source.target.count",
                    targets == null
                            ? 0
                            : targets.length,
                    VALID_RECOVERY_TARGET_COUNT
            ));
        }

        final String targetLuVid = targets[JS_LU_INDEX];
        final String targetStorageVid = targets[JS_STORAGE_INDEX];
        final String targetNetworkVid = targets[JS_NETWORK_INDEX];
        final String targetGroupVid = targets[JS_GROUP_INDEX];

        // The storage type is resolved only for a non-blank vid, and a blank vid is rejected first
        // anyway, so storage is mandatory. It must resolve to either VME storage or a backup
        // repository.
        final String targetStorageType = StringUtils.isNotBlank(targetStorageVid)
                ? InventoryTypeService.fromVid(targetStorageVid).getOne()
                : null;
        //check TargetStorage
        if ((StringUtils.isBlank(targetStorageVid)) || ((!VmeConstants.TYPE.VME_STORAGE.getTypeName().equals(targetStorageType)) &&
                (!ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName().equals(targetStorageType)))) {
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.bad.job.source.target.storage"));
        }

        //check TargetNetwork
        if ((StringUtils.isNotBlank(targetNetworkVid)) && (!NetworkUtils.isSpecialTarget(targetNetworkVid)) &&
                (!VmeConstants.TYPE.VME_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetworkVid).getOne()))) {
            // The network is optional. A blank vid, a special target recognised by NetworkUtils,
            // or a vid resolving to a VME network all pass.
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.bad.job.source.target.network"));
        }

        //check HostLU
        if ((targetLuVid != null) && (!VmeConstants.TYPE.VME_HOST.getTypeName().equals(InventoryTypeService.fromVid(targetLuVid).getOne()))) {
            // Only null skips this check. Any other value, even a blank one, must resolve to a VME
            // host type.
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.bad.job.source.target.lu"));
        }

        //check TargetGroup
        if ((StringUtils.isNotBlank(targetGroupVid)) && (!VmeConstants.TYPE.VME_GROUP.getTypeName().equals(InventoryTypeService.fromVid(targetGroupVid).getOne()))) {
            // The group may be null or blank. Otherwise it must resolve to a VME group.
            throw new FeatureNotSupportedException(Lang.get("vme.services.job.bad.job.source.target.group"));
        }

        // Values are appended in slot order: LU, storage, network, group. The LU and network go in
        // as given and may be null.
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetworkVid);
        // A null group is stored as an empty string. The other slots keep null as it is.
        vidList.add(targetGroupVid == null ? "" : targetGroupVid);
    }

    /**
     * Intentionally a no-op for VME. The job object's target storages are left untouched.
     */
    @Override
    public void updateJobObjectTargetStorages(final Job.TYPE jobType, final JobObject targetJobObject) {

    }

    @Override
    public void createSiteRecoveryActionDetails(
            final SiteRecoveryAction sra,
            final SiteRecoveryActionDto dto) {
        // getStrategy always throws, so no operation is ever reached here or in the three methods
        // below.
        getStrategy(sra.getType()).create(sra, dto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(
            final SiteRecoveryAction existingSra,
            final SiteRecoveryActionDto dto) {
        getStrategy(existingSra.getType()).update(existingSra, dto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(
            final SiteRecoveryAction sra,
            final boolean keepPhysicalItems) {
        getStrategy(sra.getType()).remove(sra, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(final SiteRecoveryAction sra, final SiteRecoveryActionDto dto) {
        getStrategy(sra.getType()).createDto(sra, dto);
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(final Job.TYPE jobType, final JobObject targetJobObject) {

    }

    @Override
    public void createOrUpdateChildJobObject(final Job job, final JobObject jobObject, final JobDto dto) {

    }

    @Override
    public boolean isDirectConnectSupported() {
        // VME jobs are never treated as direct-connect capable.
        return false;
    }

    /**
     * Never returns. It throws for every type, null included, and the message carries the type's
     * string form.
     */
    private ManageSiteRecoveryActionDetailsOperation getStrategy(final SiteRecoveryAction.TYPE type) {
        // no site recovery action type is supported for VME
        throw new FeatureNotSupportedException("Not supported action type: " + type);
    }
}
