/*
 * Plugs the Office 365 source family into the generic job-management integration contract.
 * Container target population and all four site recovery hooks throw FeatureNotSupportedException.
 * The job-object target, original-location and child-object hooks do nothing. The three
 * storage-type methods report which repository storage types are allowed. Their answers come from
 * two constant lists, and each call returns a fresh ArrayList copy, so callers can change the
 * result without touching the shared constants. Source types or job types not handled here fall
 * back to the interface's default methods.
 */
package com.company.product.hypervisors.office365.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Office365JobManagementIntegration implements JobManagementIntegration {

    /**
     * Shared by the source-type check and the backup target check; the list is unmodifiable, which
     * is why each answer is copied into a new ArrayList before it is returned.
     */
    private static final List<BackupRepository.DATA_STORAGE_TYPE> SUPPORTED_STORAGE_TYPES =
            Collections.unmodifiableList(Arrays.asList(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY, BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS));
    /**
     * Copy targets allow only one storage type, while backups also allow SAAS_REPOSITORY;
     * singletonList is immutable too, so it is copied on return as well.
     */
    private static final List<BackupRepository.DATA_STORAGE_TYPE> SUPPORTED_COPY_TARGET_STORAGE_TYPES =
            Collections.singletonList(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Throws for every job type and argument combination, so no Office 365 job gets container
     * targets through this integration.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        throw new FeatureNotSupportedException("office365.services.job.type.not.supported");
    }

    /**
     * Left empty, so this hook never changes the target storages of an Office 365 job object.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // do nothing.
    }

    /**
     * All four site recovery hooks (create, update, remove and DTO creation) throw the same
     * exception, so site recovery actions cannot be handled for this source family.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("office365.services.sr.not.supported");
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("office365.services.sr.not.supported");
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException("office365.services.sr.not.supported");
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("office365.services.sr.not.supported");
    }

    /**
     * Left empty, so the original location of an Office 365 job object is never rewritten from its
     * last savepoint here.
     */
    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // do nothing.
    }

    /**
     * Left empty, so no child job objects are created or updated for Office 365 jobs.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // do nothing.
    }

    /**
     * @param sourceType SourceType
     * @return the Storage types supported as source for Office365
     */
    @Override
    public List<BackupRepository.DATA_STORAGE_TYPE> getSupportedStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
        // Every listed Office 365 source type gets both storage types; for example, ONE_DRIVE
        // yields [SAAS_REPOSITORY, INCREMENTAL_WITH_FULL_BACKUPS]. Switching on a null sourceType
        // throws NullPointerException.
        switch (sourceType) {
            case OUTLOOK_USER:
            case OUTLOOK:
            case OUTLOOK_OTHER:
            case ONE_DRIVE:
            case O365_GROUP:
            case SHARE_POINT:
            case SHARE_POINT_PERSONAL:
            case SHARE_POINT_GROUP:
            case O365_TEAMS:
                return new ArrayList<>(SUPPORTED_STORAGE_TYPES);
            default:
                // Any source type outside the list is answered by the interface default.
                return JobManagementIntegration.super.getSupportedStorageTypes(sourceType);
        }
    }

    /**
     * @param jobType the Job Type
     * @return the Storage types supported as targeted for Office365
     */
    @Override
    public List<BackupRepository.DATA_STORAGE_TYPE> getSupportedTargetStorageTypes(Job.TYPE jobType) {
        // Only BACKUP jobs get the two-type list. Comparing the enum with == means a null jobType
        // falls through to the default instead of throwing.
        return (Job.TYPE.BACKUP == jobType) ?
                new ArrayList<>(SUPPORTED_STORAGE_TYPES) : JobManagementIntegration.super.getSupportedTargetStorageTypes(jobType);
    }

    /**
     * @param sourceType the Source Type
     * @return the Storage types supported as targeted for Office365 Backup Copy
     */
    @Override
    public List<BackupRepository.DATA_STORAGE_TYPE> getSupportedCopyTargetStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
        // sourceType is ignored, so every source type gets the same single-element list as a
        // mutable copy.
        return new ArrayList<>(SUPPORTED_COPY_TARGET_STORAGE_TYPES);
    }
}
