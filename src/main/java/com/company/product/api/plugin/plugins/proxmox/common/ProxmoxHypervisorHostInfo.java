package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How the Proxmox plugin reaches a Proxmox VE host: its API (login or API token) and its SSH
 * access (password or private key), directly or through a proxy transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"password", "apiToken", "sshPassword", "privateKey", "sshKeyPassphrase"})
public class ProxmoxHypervisorHostInfo {
	private final String name;
	private final String host;
	private final Integer port;
	private final Integer sshPort;
	private final String username;
	private final String password;
	/** The transporter the host is reached through; null when it is reached directly. */
	private final TransporterHostInfo proxyHostInfo;
	/** The node name of the host in its cluster, as the API knows it. */
	private final String apiHostId;
	/** Folder on the host for the plugin's temporary files. */
	private final String temporaryFileLocation;
	private String apiToken;
	/** The transporter the job reads or writes the host's data with. */
	private TransporterHostInfo transporterHostInfo;
	private String sshUsername;
	private String sshPassword;
	private char[] privateKey;
	private String sshKeyPassphrase;

	public ProxmoxHypervisorHostInfo(String name, String host, Integer port, Integer sshPort, String username, String password,
			TransporterHostInfo proxyHostInfo, String apiHostId, String temporaryFileLocation) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.sshPort = sshPort;
		this.username = username;
		this.password = password;
		this.proxyHostInfo = proxyHostInfo;
		this.apiHostId = apiHostId;
		this.temporaryFileLocation = temporaryFileLocation;
	}
}
