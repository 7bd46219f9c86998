package com.company.product.api.services.ransomware.exclusionitems.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RansomwareExclusionContainerDto {

    private Long id;
    private String sourceVid;
    private Integer position;
    private Boolean isExcludeChildren;
}
