package com.company.product.api.hypervisors.oraclerman.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Oracle database server added to the inventory, as its inventory collector describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDiscoveryItemDto extends DiscoveryItemDto {
    private String host;
    private Integer sshPort;
    private String databaseSid;
    private String oracleHome;
    private String osUsername;
    private String dbUsername;
    private String subType;
    private int databaseCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
