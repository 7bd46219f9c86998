package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The head of a PDF or HTML report: the logo, the two title lines, the time the report was made,
 * and which of the report icons it shows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HeaderInfoDto {
    private String logo;
    private String line1;
    private String line2;
    private String reportName;
    private String timestamp;
    private int iconPos;
}
