package com.company.product.api.services.datasecurity.monitoring.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringContainerDto {

    private String sourceVid;
    private Integer position;
    private Boolean excludeChildren;
}
