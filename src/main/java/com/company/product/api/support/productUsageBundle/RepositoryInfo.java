package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepositoryInfo {
	private String repositoryDataStorageType;
	private String repositoryType;
	private double repositoryFreeSpace;
	private double repositorySpace;
	private double repositoryUsedSpace;
	private int noOfBackups;
	private int noOfRecoveryPoints;
	private int noOfEncryptedRecoveryPoints;
	private int noOfScannedBackups;
	private int noOfScannedRecoveryPoints;
	private int noOfNotScannedRecoveryPoints;
	private int noOfInfectedRecoveryPoints;
	private int noOfCleanRecoveryPoints;
	private int noOfNoThreatRecoveryPoints;
	private String repositoryVendor;
	private Boolean deduplication;
	private Boolean encryption;
}
