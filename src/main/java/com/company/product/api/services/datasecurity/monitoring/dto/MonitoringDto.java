package com.company.product.api.services.datasecurity.monitoring.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringDto {

    private MonitoringContainerDto[] containers;
    private MonitoringObjectDto[] objects;
    private PolicyRuleGroupDto policyRuleGroup;
    private String[] excludedVid;
    private ApiConstants.HvType hvType;
}
