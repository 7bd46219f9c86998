package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One VME host of the product usage bundle: its hypervisor type and version, its sockets and how
 * many VMs run on it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmeHost {
	private String vmeHypervisorType;
	private String vmeHypervisorVersion;
	private int noOfVmeSocket;
	private int noOfVmsVme;
}
