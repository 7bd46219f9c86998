package com.company.product.hypervisors.aws.job.management;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * AWS EC2 job management hooks. Backups go to repositories, which the job object already holds; a
 * replication container names the region its replica AMIs are made in (blank for the instances'
 * own regions), and a replica AMI has no target storage: its region is the job object's target
 * LU. Other job types with container targets and site recovery actions, which no AWS run strategy
 * serves, are rejected with FeatureNotSupportedException.
 */
@Component
public class AwsJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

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
}
