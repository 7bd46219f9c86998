package com.company.product.api.hypervisors.vcloud.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A VMware Cloud Director added to the inventory, as its inventory collector describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer port;
    private String organization;
    private String username;
    private int organizationCount;
    private int virtualCenterCount;
    private int vappCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
