package com.company.product.api.hypervisors.physical.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A physical machine added to the inventory, as its inventory collector describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer sshPort;
    private String username;
    private String credentialVid;
    private String proxyTransporterVid;
    private String subType;
    private Boolean useExistingAgent;
    private String targetVid;
    private int machineCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
