package com.company.product.hypervisors.vcloud.job.management;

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
 * VMware Cloud Director job management hooks. vCloud jobs back vApps up into repositories, so job
 * types with container targets and every site recovery action are rejected with
 * FeatureNotSupportedException; target storage, original location and child job object updates do
 * nothing.
 */
@Component
public class VcloudJobManagementIntegration implements JobManagementIntegration {

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        throw new FeatureNotSupportedException(Lang.get("vcloud.services.job.type.not.supported"));
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // Backup targets are repositories, which the job object already holds.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("vcloud.services.sr.not.supported"));
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("vcloud.services.sr.not.supported"));
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException(Lang.get("vcloud.services.sr.not.supported"));
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("vcloud.services.sr.not.supported"));
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // No original location is kept for vApps.
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // A vApp is backed up whole; no child job objects are kept for its VMs.
    }
}
