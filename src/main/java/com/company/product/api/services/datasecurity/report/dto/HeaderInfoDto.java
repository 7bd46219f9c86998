package com.company.product.api.services.datasecurity.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HeaderInfoDto {

    private String logo;
    private String timestamp;
    private int iconPos;
    private String line1;
    private String line2;
    private String reportName;
}
