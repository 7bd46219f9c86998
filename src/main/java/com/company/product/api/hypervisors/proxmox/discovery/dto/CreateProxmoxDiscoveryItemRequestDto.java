package com.company.product.api.hypervisors.proxmox.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateProxmoxDiscoveryItemRequestDto {
	private String username;
	private String loginCredentialVid;
	private String apiToken;
	private String credentialVid;
	private String name;
	private String type;
	private String host;
	private String password;
	private Integer port;
	private Integer sshPort;
	private String temporaryFileLocation;
	private String proxyTransporterVid;
}
