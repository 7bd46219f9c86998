package com.company.product.api.services.ipac.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class IpAccessControlDto {

    private Long id;
    private String ipAddress;
    private String ipPattern;
    private String description;
}
