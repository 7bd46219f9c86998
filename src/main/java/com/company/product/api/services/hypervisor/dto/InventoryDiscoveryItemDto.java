package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered inventory root as listed in the inventory search, with the details its
 * hypervisor type's collector adds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InventoryDiscoveryItemDto {

    private int id;
    private Long realId;
    private String name;
    private String masterVid;
    private ApiConstants.HvType hvType;
    private String itemTypeDisplay;
    private String host;
    private String username;
    private Integer port;
    private String proxyTransporterVid;
    private int cloudCount;
    private int clusterCount;
}
