package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

/**
 * Job management hooks of a hypervisor that has no site recovery and keeps no target storage,
 * original location or child job objects for its job objects: job types with container targets and
 * every site recovery action are rejected with FeatureNotSupportedException, under the messages
 * {@code <prefix>.services.job.type.not.supported} and {@code <prefix>.services.sr.not.supported};
 * the updates do nothing.
 */
public abstract class AbstractNoSiteRecoveryJobManagementIntegration implements JobManagementIntegration {

    private final String messagePrefix;

    protected AbstractNoSiteRecoveryJobManagementIntegration(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        throw new FeatureNotSupportedException(Lang.get(messagePrefix + ".services.job.type.not.supported"));
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // The job object already holds its target.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw siteRecoveryNotSupported();
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw siteRecoveryNotSupported();
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw siteRecoveryNotSupported();
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw siteRecoveryNotSupported();
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // No original location is kept.
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // No child job objects are kept.
    }

    private FeatureNotSupportedException siteRecoveryNotSupported() {
        return new FeatureNotSupportedException(Lang.get(messagePrefix + ".services.sr.not.supported"));
    }
}
