package com.company.product.hypervisors.office365.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractRepositoryBackupJobObjectRunStrategy;

import org.springframework.stereotype.Component;

/**
 * The actions of each Microsoft 365 item of a backup job, the object-level half of
 * Office365BackupJobRunStrategy.
 */
@Component("Office365BackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractRepositoryBackupJobObjectRunStrategy {

    public BackupJobObjectRunStrategy() {
        super(CommonConstants.HvType.OFFICE365, "Office365", "ApplySavepointPolicyToTargetObject");
    }
}
