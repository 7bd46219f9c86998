package com.company.product.api.hypervisors.aws.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An AWS account added to the inventory, as its inventory collector describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryItemDto extends DiscoveryItemDto {
    private String accessKey;
    private String accountId;
    private String subType;
    private int regionCount;
    private int instanceCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
