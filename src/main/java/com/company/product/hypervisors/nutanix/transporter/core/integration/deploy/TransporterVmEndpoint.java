package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

/**
 * A VM together with the address used to reach it.
 */
final class TransporterVmEndpoint {
	private final VirtualMachine vm;
	/**
	 * Both fields are stored as given; neither is checked for null.
	 */
	private final String address;

	TransporterVmEndpoint(VirtualMachine vm, String address) {
		this.vm = vm;
		this.address = address;
	}

	VirtualMachine getVm() {
		return vm;
	}

	String getAddress() {
		return address;
	}
}
