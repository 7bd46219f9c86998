package com.company.product.api.hypervisors.proxmox.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer port;
    private Integer sshPort;
    private String username;
    private String credentialVid;
    private String loginCredentialVid;
    private String temporaryFileLocation;
    private String proxyTransporterVid;
    private String subType;
    private String targetVid;
    private int clusterCount;
    private int hostCount;
    private int vmCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
