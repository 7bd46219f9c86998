package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaveBandwidthThrottlingRuleRequestDto {

    private Long id;
    private BandwidthThrottlingRuleDto.TYPE type;
    private String name;
    private BandwidthThrottlingRuleDto.LIMIT_UNIT limitUnit;
    private Integer limitNumber;
    private BandwidthThrottlingRuleDto.STATE state;
    private Set<String> targetVids;
    private ScheduleDto schedule;
}
