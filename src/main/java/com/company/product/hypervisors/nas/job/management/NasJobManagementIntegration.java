package com.company.product.hypervisors.nas.job.management;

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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * NAS job management hooks. Container targets and every site recovery action are rejected with
 * FeatureNotSupportedException. Target storage, original location and child job object updates do
 * nothing.
 */
@Component
public class NasJobManagementIntegration implements JobManagementIntegration {
    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;


    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        // Thrown for every job type, before any argument is read.
        throw new FeatureNotSupportedException("nas.services.job.type.not.supported");
    }

    /**
     * Does nothing; the job object is left unchanged.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // All four site recovery hooks throw the same key, so creating, updating, removing or
        // building the DTO of an action never succeeds for NAS.
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");

    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }


    @Override
    public IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        // The same identifier type is used for every job type.
        return IDENTIFIER_TYPE.IDENTIFIER;
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        // The source type is ignored. A new mutable list is built on each call, so a caller may
        // change it without affecting later calls.
        return  new ArrayList<>(
                Arrays.asList(
                        BackupRepository.TYPE.SHARE,
                        BackupRepository.TYPE.NFS_SHARE,
                        BackupRepository.TYPE.AMAZON_EBS,
                        BackupRepository.TYPE.LOCAL,
                        BackupRepository.TYPE.AMAZON_S3,
                        BackupRepository.TYPE.DEDUPLICATION_APPLIANCE,
                        BackupRepository.TYPE.WASABI,
                        BackupRepository.TYPE.BACKBLAZE,
                        BackupRepository.TYPE.AZURE_BLOB,
                        BackupRepository.TYPE.S3_COMPATIBLE,
                        BackupRepository.TYPE.QUOBJECT,
                        BackupRepository.TYPE.FEDERATED));
    }
}
