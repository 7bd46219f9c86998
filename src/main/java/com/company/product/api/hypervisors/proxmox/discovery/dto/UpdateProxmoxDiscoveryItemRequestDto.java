package com.company.product.api.hypervisors.proxmox.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateProxmoxDiscoveryItemRequestDto {
	private Long vid;
	private String password;
	private String username;
	private String loginCredentialVid;
	private String apiToken;
	private String credentialVid;
	private Boolean allowRepositoryManagementCapability;
	private Boolean allowVmwarevSphereCapability;
	private Boolean confirmed;
	private String name;
	private String host;
	private Integer port;
	private Integer sshPort;
	private String temporaryFileLocation;
	private String proxyTransporterVid;
	private String type;
}
