package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Hooks a component implements for job management. The defaults below allow every repository type
 * and all storage types except SAAS_REPOSITORY.
 */
public interface JobManagementIntegration {

    enum IDENTIFIER_TYPE {
        VID,        //vids
        IDENTIFIER  //identifiers
    }

    /**
     * Populates reference job container mappings with job id's or cluster id's
     * Persists container mappings as well
     *
     * @param jobType
     * @param rootObjectVids
     * @param storageVids
     * @param isFinalPopulateTarget - is it a final populate targets call? In this case we don't need to pass job id to mapper
     * @param rootObjectsOnly - return root object only, no inner nodes
     */
    void populateJobContainerTargets(Job.TYPE jobType,
                                     List<String> rootObjectVids,
                                     String[] storageVids,
                                     boolean isFinalPopulateTarget,
                                     boolean rootObjectsOnly);

    /**
     * Update target storage info for the job object
     *
     * @param jobType
     * @param jobObject
     */
    void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jobObject);

    /**
     * Create SiteRecoveryActionDetails, using originLocation of the recoveryAction
     * A groupId is generated and should be set to
     *  action.groupDetailsId and db filter will be created on this field
     *
     * @param recoveryAction
     * @param recoveryActionDto
     */
    void createSiteRecoveryActionDetails(SiteRecoveryAction recoveryAction, SiteRecoveryActionDto recoveryActionDto);

    /**
     * Update SiteRecoveryActionDetails, using originLocation and differenceLocation of the recoveryAction
     * If originLocation is not set - nothing to process
     * If differenceLocation is set only removed entries are processed
     * Otherwise all origin entries are put with priority 50
     *
     * @param recoveryAction
     * @param recoveryActionDto
     */
    void updateSiteRecoveryActionDetails(SiteRecoveryAction recoveryAction, SiteRecoveryActionDto recoveryActionDto);

    /**
     * Remove all SiteRecoveryActionDetails if exists
     *
     * @param recoveryAction
     * @param orphan - is it orphaned job deletion?
     */
    void removeSiteRecoveryActionDetails(SiteRecoveryAction recoveryAction, boolean orphan);

    /**
     * Create SiteRecoveryActionDetailsDto, using originLocation of the recoveryAction
     *
     * @param recoveryAction
     * @param recoveryActionDto
     */
    void createSiteRecoveryActionDetailsDto(SiteRecoveryAction recoveryAction, SiteRecoveryActionDto recoveryActionDto);

    /**
     * Update original location details using last savepoint
     * If job object has no savepoints or no savepoint location - clear original location details
     *
     * @param jobType
     * @param jobObject
     */
    void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jobObject);

    /**
     * Create new job object linked to the parent with specified JobDto
     *
     * @param job
     * @param sourceObject
     * @param jobDto
     */
    void createOrUpdateChildJobObject(Job job, JobObject sourceObject, JobDto jobDto);

    /**
     * Rejects a job type that the component does not serve, once per saved job, whatever its items.
     * Every type passes unless an implementation overrides this.
     */
    default void assertJobTypeSupported(Job.TYPE jobType) {
    }

    /**
     * Every job type uses VID unless an implementation overrides this.
     */
    default IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        return IDENTIFIER_TYPE.VID;
    }

    /**
     * List supported repository types.
     * Override when integrated component doesn't support some of the repository types.
     * @param sourceType
     * @return
     */
    default List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from this
        // default.
        return Arrays.asList(BackupRepository.TYPE.values());
    }

    /**
     * List all default storage types.
     * @return
     */
    static List<DATA_STORAGE_TYPE> getDefaultStorageTypes() {
        // This is static, so implementations cannot change the default set. New DATA_STORAGE_TYPE
        // constants are included automatically, and only SAAS_REPOSITORY is left out. Each call
        // builds a fresh list.
        return Arrays.stream(DATA_STORAGE_TYPE.values()).filter(type -> DATA_STORAGE_TYPE.SAAS_REPOSITORY != type).collect(Collectors.toList());
    }

    /**
     * List supported storage types.
     * Override when integrated component doesn't support some of the storage types.
     * @param sourceType
     * @return
     */
    default List<DATA_STORAGE_TYPE> getSupportedStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
        // The same default applies whatever the sourceType.
        return getDefaultStorageTypes();
    }

    /**
     * Derives a list of supported target storage types for jobs
     * @param jobType
     * @return
     */
    default List<DATA_STORAGE_TYPE> getSupportedTargetStorageTypes(Job.TYPE jobType) {
        // This does not go through getSupportedStorageTypes, so overriding that method leaves
        // target types unchanged.
        return getDefaultStorageTypes();
    }

    /**
     * List copy supported storage types.
     * Override when integrated component doesn't support some of the storage types.
     * @param sourceType
     * @return
     */
    default List<DATA_STORAGE_TYPE> getSupportedCopyTargetStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
        // This delegates to getSupportedStorageTypes, so narrowing that method also narrows copy
        // targets unless this one is overridden too.
        return getSupportedStorageTypes(sourceType);
    }

    /**
     * Can direct connect be used for the component
     * @return
     */
    default boolean isDirectConnectSupported() {
        // Off unless an implementation overrides it.
        return false;
    }

}
