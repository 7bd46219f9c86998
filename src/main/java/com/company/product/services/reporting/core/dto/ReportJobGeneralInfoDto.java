package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The summary line of one job in a group report: its name, status icon and last run times.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportJobGeneralInfoDto {
    private Long id;
    private String uuid;
    private String name;
    private int iconPos;
    private Map<Object, Object> properties;
}
