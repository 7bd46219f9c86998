package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobInfo {
	private int noOfVmsInVmeBackupJobs;
	private int noOfSocketsInVmeBackupJobs;
	private int noOfVmeBackupJobs;
	private JobStatisticInfo vmeBackupJobStatisticInfo;
	private JobStatisticInfo vmeFullRecoveryJobStatisticInfo;
	private JobStatisticInfo vmeRecoveryFromTapeJobStatisticInfo;
	private int noOfBackupJobs;
	private int noOfReplicationJobs;
	private int noOfSiteRecoveryJobs;
	private int noOfBackupCopyJobs;
	private JobStatisticInfo backupCopyToTapeJobStatisticInfo;
	private JobStatisticInfo backupCopyToTapeRecoveryJobStatisticInfo;
	private int noOfReplicationFromBackupJobs;
	private int noOfVmsInReplicationFromBackupJobs;
	private JobStatisticInfo replicationFromBackupJobStatisticInfo;
	private SiteRecoveryActionStatisticInfo failoverActionStatisticInfo;
	private SiteRecoveryActionStatisticInfo failbackActionStatisticInfo;
	private JobToDestinationInfo jobToDestinationInfo;
	private JobWithEnabledOptionInfo jobWithEnabledOptionInfo;
	private int noOfBackupObjectsWithImmutableRps;
}
