package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a rule when the id is null, else updates the rule with that id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveBandwidthThrottlingRuleRequest {
    private Long id;
    private BandwidthThrottlingRule.TYPE type;
    private String name;
    private Integer limitNumber;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRule.STATE state;
    private Set<String> targetVids;
    private Schedule schedule;
}
