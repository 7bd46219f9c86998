package com.company.product.api.services.ransomware.exclusionitems.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RansomwareSupportedPlatformDto {

    private ApiConstants.HvType type;
    private boolean discovered;
}
