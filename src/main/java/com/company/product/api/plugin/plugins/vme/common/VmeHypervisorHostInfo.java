package com.company.product.api.plugin.plugins.vme.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeHypervisorHostInfo {
	private TransporterHostInfo transporterHostInfo;
	private String name;
	private String hostname;
	/**
	 * The domain name of the VM the host info is given for, when it is given for one.
	 */
	private String vmDomainName;
	/**
	 * How the VME manager that owns the host is reached.
	 */
	private VmeManagerInfo managerInfo;

	public VmeHypervisorHostInfo() {
	}

	public VmeHypervisorHostInfo(String name, String hostname) {
		this.name = name;
		this.hostname = hostname;
	}
}
