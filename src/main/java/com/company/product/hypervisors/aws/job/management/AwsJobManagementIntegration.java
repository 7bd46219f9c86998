package com.company.product.hypervisors.aws.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * AWS EC2 job management hooks. Backups go to repositories, which the job object already holds; a
 * replication container names the region its replica AMIs are made in (blank for the instances'
 * own regions). Other job types with container targets and site recovery actions, which no AWS
 * run strategy serves, are rejected with FeatureNotSupportedException.
 */
@Component
public class AwsJobManagementIntegration implements JobManagementIntegration {

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        if (jobType != Job.TYPE.REPLICATION) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.type.not.supported"));
        }
        String targetRegionVid = targets.length == 0 ? null : targets[0];
        if (StringUtils.isNotBlank(targetRegionVid)
                && !AwsConstants.TYPE.AWS_REGION.getTypeName().equals(InventoryTypeService.fromVid(targetRegionVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.region"));
        }
        vidList.add(targetRegionVid);
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // A replica AMI has no target storage: its region is the job object's target LU.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("aws.services.sr.not.supported"));
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("aws.services.sr.not.supported"));
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException(Lang.get("aws.services.sr.not.supported"));
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException(Lang.get("aws.services.sr.not.supported"));
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // No original location is kept for EC2 instances.
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // AWS jobs have no child job objects.
    }
}
