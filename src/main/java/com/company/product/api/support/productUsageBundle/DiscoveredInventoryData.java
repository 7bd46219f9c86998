package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredInventoryData {
	private boolean vme;
	private int noOfDiscoveredVmeClusters;
	private int noOfDiscoveredVmeHosts;
	private List<DiscoveredVmeCluster> discoveredVmeClusterList;
	private List<DiscoveredVmeHost> discoveredVmeHostList;
	private Integer noOfAddedTapeDevices;
	private Integer noOfAddedTapeCartridges;
	private boolean ibmLpar;
	private int noOfDiscoveredIbmLpars;
	private List<DiscoveredIbmLpar> discoveredIbmLparList;
}
