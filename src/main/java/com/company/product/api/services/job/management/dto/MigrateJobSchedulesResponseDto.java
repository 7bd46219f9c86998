package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a schedule migration, one result per job.
 */
@Getter
@AllArgsConstructor
public class MigrateJobSchedulesResponseDto {

    private final MigrateJobSchedulesResultDto[] results;
}
