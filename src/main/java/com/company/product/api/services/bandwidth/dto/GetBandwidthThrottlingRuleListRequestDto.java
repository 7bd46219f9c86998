package com.company.product.api.services.bandwidth.dto;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetBandwidthThrottlingRuleListRequestDto extends ListRequest {

    private Integer limitFrom;
    private Integer limitTo;
}
