package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MspInfoDto {

    private Boolean allowMspLicenseOverride;
    private String host;
    private Integer port;
    private String username;
    private String contactEmail;
    private String contactPhone;
    private String website;
    private Boolean connected;
}
