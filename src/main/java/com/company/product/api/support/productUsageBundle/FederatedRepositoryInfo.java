package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FederatedRepositoryInfo {
	private String repositoryType;
	private double repositoryFreeSpace;
	private double repositorySpace;
	private double repositoryUsedSpace;
	private int noOfBackups;
	private int noOfRecoveryPoints;
	private int noOfMembers;
}
