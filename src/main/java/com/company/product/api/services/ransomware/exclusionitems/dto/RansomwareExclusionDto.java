package com.company.product.api.services.ransomware.exclusionitems.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RansomwareExclusionDto {

    private RansomwareExclusionContainerDto[] containers;
    private RansomwareExclusionObjectDto[] objects;
    private String[] excludedVid;
}
