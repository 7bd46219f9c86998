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
	private Object noOfBackupJobsEnabledBackupFromStorageSnapshot;
	private Object noOfBackupJobsEnabledImmutability;
	private Object noOfBackupCopyJobsEnabledImmutability;
	private Object noOfRecoveryJobsEnabledMalwareDetection;
	private Object noOfBackupJobsEnabledAppAware;
	private Object noOfReplicationJobsEnabledAppAware;
	private Object noOfBackupJobsEnabledVmVerification;
	private Object noOfReplicationJobsEnabledVmVerification;
	private Object noOfBackupCopyJobsEnabledVmVerification;
	private Object noOfFlashBootJobsEnabledVmVerification;
	private Object noOfBackupJobsEnabledNetworkEncryption;
	private Object noOfReplicationJobsEnabledNetworkEncryption;
	private Object noOfJobsEnabledNativeChangeTracking;
	private Object noOfJobsEnabledLogTruncation;
	private Object noOfJobsEnabledExcludeSwapFilesAndPartitions;
	private Object noOfJobsEnabledExcludeUnusedBlocks;
	private Object noOfJobsEnabledNetworkAcceleration;
	private Object noOfJobsEnabledBottleneckDetection;
	private Object noOfMachinesInJobsEnabledNativeChangeTracking;
	private Object noOfVmsInJobsEnabledLogTruncation;
	private Object noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions;
	private Object noOfMachinesInJobsEnabledExcludeUnusedBlocks;
}
