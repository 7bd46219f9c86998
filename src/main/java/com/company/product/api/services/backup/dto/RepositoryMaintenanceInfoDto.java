package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about repository maintenance, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryMaintenanceInfoDto {

    private CalendarEventDto.TYPE type;
    private BackupRepositoryDto backupRepository;
    private boolean hasLastRunMaintenace;
    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;
}
