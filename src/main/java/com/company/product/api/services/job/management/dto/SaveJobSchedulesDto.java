package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Save job schedules, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveJobSchedulesDto {

    private ScheduleDto[] schedules;
    private boolean scheduleRetention;
    private Long jobId;
    private boolean prioritySchedule;
    private RetentionPolicyDto retentionPolicy;
}
