package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractRepositoryBackupJobObjectRunStrategy;

import org.springframework.stereotype.Component;

/**
 * The actions of each file share of a NAS backup job, the object-level half of
 * NasBackupJobRunStrategy.
 */
@Component("NasBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractRepositoryBackupJobObjectRunStrategy {

    public BackupJobObjectRunStrategy() {
        super(CommonConstants.HvType.NAS, "Nas", "ApplySavepointPolicyToTargetObject");
    }
}
