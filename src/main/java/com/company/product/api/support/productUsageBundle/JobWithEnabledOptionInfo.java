package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobWithEnabledOptionInfo {
	private int noOfJobsEnabledBandwidthThrottling;
	private int noOfJobsRunSan;
	private int noOfJobsRunHotAdd;
	private Long noOfBackupJobsEnabledBackupFromStorageSnapshot;
	private Long noOfBackupJobsEnabledImmutability;
	private Long noOfBackupCopyJobsEnabledImmutability;
	private Long noOfRecoveryJobsEnabledMalwareDetection;
	private Long noOfBackupJobsEnabledAppAware;
	private Long noOfReplicationJobsEnabledAppAware;
	private Long noOfBackupJobsEnabledVmVerification;
	private Long noOfReplicationJobsEnabledVmVerification;
	private Long noOfBackupCopyJobsEnabledVmVerification;
	private Long noOfFlashBootJobsEnabledVmVerification;
	private Long noOfBackupJobsEnabledNetworkEncryption;
	private Long noOfReplicationJobsEnabledNetworkEncryption;
	private Long noOfJobsEnabledNativeChangeTracking;
	private Long noOfJobsEnabledLogTruncation;
	private Long noOfJobsEnabledExcludeSwapFilesAndPartitions;
	private Long noOfJobsEnabledExcludeUnusedBlocks;
	private Long noOfJobsEnabledNetworkAcceleration;
	private Long noOfJobsEnabledBottleneckDetection;
	private Long noOfMachinesInJobsEnabledNativeChangeTracking;
	private Long noOfVmsInJobsEnabledLogTruncation;
	private Long noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions;
	private Long noOfMachinesInJobsEnabledExcludeUnusedBlocks;
}
