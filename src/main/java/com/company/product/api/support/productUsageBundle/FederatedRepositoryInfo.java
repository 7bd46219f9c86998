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
}
