package com.company.product.api.hypervisors.nas.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A NAS share location added to the inventory, as its inventory collector describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasDiscoveryItemDto extends DiscoveryItemDto {
    private String path;
    private String username;
    private String advancedMountOptions;
    private String transporterVid;
    private int fileShareCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
