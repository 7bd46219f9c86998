package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredVmeCluster {
	private String version;
	private int noOfSocket;
	private int noOfVm;
}
