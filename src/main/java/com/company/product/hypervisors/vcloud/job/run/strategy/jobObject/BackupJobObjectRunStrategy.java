package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractRepositoryBackupJobObjectRunStrategy;

import org.springframework.stereotype.Component;

/**
 * The actions of each VM of a vCloud backup job, the object-level half of
 * VcloudBackupJobRunStrategy.
 */
@Component("VcloudBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractRepositoryBackupJobObjectRunStrategy {

    public BackupJobObjectRunStrategy() {
        super(CommonConstants.HvType.VCLOUD, "Vcloud", "VcloudApplySavepointPolicyToTargetObject");
    }
}
