package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Migrate job schedules result, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MigrateJobSchedulesResultDto {

    private Long jobId;
    private String jobName;
    private STATUS status;
    private String message;

    public enum STATUS {
        FAILED,
        MIGRATED,
        SKIPPED_ALREADY_MIGRATED
    }
}
