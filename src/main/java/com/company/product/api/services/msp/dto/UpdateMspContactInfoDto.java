package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateMspContactInfoDto {

    private String name;
    private String contactEmail;
    private String contactPhone;
    private String website;
}
