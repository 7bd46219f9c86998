package com.company.product.hypervisors.aws.job.management;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AWS EC2 job management hooks. Backups go to repositories, which the job object already holds; a
 * replication container names the region its replica AMIs are made in (blank for the instances'
 * own regions), and a replica AMI has no target storage: its region is the job object's target
 * LU. Other job types with container targets, and jobs of a type that no AWS run strategy serves
 * (all but backup, backup copy, replication and site recovery), are rejected with
 * FeatureNotSupportedException. Of the site recovery actions, failover and failback keep their
 * details; others are rejected.
 */
@Component
public class AwsJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation manageSiteRecoveryFailoverActionDetailsOperation;

    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation manageSiteRecoveryFailbackActionDetailsOperation;

    public AwsJobManagementIntegration() {
        super("aws");
    }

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
    public void assertJobTypeSupported(Job.TYPE jobType) {
        if (!EnumSet.of(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY, Job.TYPE.REPLICATION, Job.TYPE.SITE_RECOVERY).contains(jobType)) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.type.not.supported"));
        }
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        ManageSiteRecoveryActionDetailsOperation operation = getOperation(action.getType());
        if (operation == null) {
            super.createSiteRecoveryActionDetails(action, actionDto);
        } else {
            operation.create(action, actionDto);
        }
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        ManageSiteRecoveryActionDetailsOperation operation = getOperation(existingAction.getType());
        if (operation == null) {
            super.updateSiteRecoveryActionDetails(existingAction, actionDto);
        } else {
            operation.update(existingAction, actionDto);
        }
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        ManageSiteRecoveryActionDetailsOperation operation = getOperation(existingAction.getType());
        if (operation == null) {
            super.removeSiteRecoveryActionDetails(existingAction, keepPhysicalItems);
        } else {
            operation.remove(existingAction, keepPhysicalItems);
        }
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        ManageSiteRecoveryActionDetailsOperation operation = getOperation(action.getType());
        if (operation == null) {
            super.createSiteRecoveryActionDetailsDto(action, actionDto);
        } else {
            operation.createDto(action, actionDto);
        }
    }

    /**
     * The operation that keeps the details of an AWS failover or failback; null for other actions.
     */
    private ManageSiteRecoveryActionDetailsOperation getOperation(SiteRecoveryAction.TYPE type) {
        return type == SiteRecoveryAction.TYPE.AWS_FAILOVER ? manageSiteRecoveryFailoverActionDetailsOperation
                : type == SiteRecoveryAction.TYPE.AWS_FAILBACK ? manageSiteRecoveryFailbackActionDetailsOperation : null;
    }
}
