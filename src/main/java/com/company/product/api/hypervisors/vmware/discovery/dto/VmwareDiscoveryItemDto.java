package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A vCenter or standalone ESXi host added to the inventory, as its inventory collector describes
 * it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer port;
    private String username;
    private String proxyTransporterVid;
    private String subType;
    private int clusterCount;
    private int hostCount;
    private int vmCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
