package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetBandwidthThrottlingRuleListRequest {
    private String name;
    private String ruleName;
    private String jobName;
    private Integer limitFrom;
    private Integer limitTo;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private List<BandwidthThrottlingRule.TYPE> types;
    private List<BandwidthThrottlingRule.STATE> states;
    private boolean sortAsc;
    private String sortColumnName;
    private Integer start;
    private Integer count;
}
