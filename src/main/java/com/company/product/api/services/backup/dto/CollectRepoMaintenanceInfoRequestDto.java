package com.company.product.api.services.backup.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to collect repo maintenance info.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectRepoMaintenanceInfoRequestDto {

    private Long repositoryId;
    private CalendarEventDto.TYPE calendarEventType;
}
