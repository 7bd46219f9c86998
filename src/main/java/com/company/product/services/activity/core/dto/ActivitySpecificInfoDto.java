package com.company.product.services.activity.core.dto;

import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivitySpecificInfoDto {

    private String specificType;

    private String specificUuid;

    private RansomwareScanConfiguration.SCAN_TRIGGER_TYPE specificActivityRunType;

    private Integer progress;
}
