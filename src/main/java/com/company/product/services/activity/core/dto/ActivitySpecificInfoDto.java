package com.company.product.services.activity.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivitySpecificInfoDto {

    private String specificType;

    private String specificUuid;
}
