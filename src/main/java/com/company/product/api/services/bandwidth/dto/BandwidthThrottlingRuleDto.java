package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BandwidthThrottlingRuleDto {

    public enum TYPE {
        PERJOB, GLOBAL
    }

    public enum STATE {
        ACTIVE, DISABLED, WAITING_ON_SCHEDULE, ACTIVE_ON_SCHEDULE
    }

    public enum LIMIT_UNIT {
        MBITPS
    }

    private Long id;
    private Boolean activeNow;
    private String name;
    private TYPE type;
    private STATE state;
    private LIMIT_UNIT limitUnit;
    private ScheduleDto schedule;
    private Set<String> targetVids;
    private Integer limitNumber;
}
