package com.company.product.api.services.datasecurity.monitoring.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringObjectDto {

    private String sourceVid;
    private String parentContainerSourceVid;
    private Integer position;
}
