package com.company.product.hypervisors.oraclerman.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Oracle RMAN job management hooks. Oracle RMAN jobs back databases up with RMAN into the storage
 * of the database's own host, so job types with container targets and every site recovery action
 * are rejected with FeatureNotSupportedException; target storage, original location and child job
 * object updates do nothing.
 */
@Component
public class OracleRmanJobManagementIntegration implements JobManagementIntegration {

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        throw new FeatureNotSupportedException(Lang.get("oraclerman.services.job.type.not.supported"));
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // RMAN keeps the backups on the database host; the job object names no target storage.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("oraclerman.services.sr.not.supported"));
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("oraclerman.services.sr.not.supported"));
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException(Lang.get("oraclerman.services.sr.not.supported"));
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("oraclerman.services.sr.not.supported"));
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // A database is backed up where it runs; no original location is kept.
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // Oracle RMAN jobs have no child job objects.
    }
}
