package com.company.product.api.plugin.plugins.proxmox.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * The Proxmox host that a job recovers or replicates to, with its type and version.
 */
@Getter
@ToString(callSuper = true)
public class TargetHostInfo extends ProxmoxHypervisorHostInfo {
	private final Constants.TYPE type;
	private final String version;

	public TargetHostInfo(String name, String host, Integer port, Integer sshPort, String username, String password,
			Constants.TYPE type, String version, String apiHostId, String temporaryFileLocation, TransporterHostInfo proxyHostInfo) {
		super(name, host, port, sshPort, username, password, proxyHostInfo, apiHostId, temporaryFileLocation);
		this.type = type;
		this.version = version;
	}
}
