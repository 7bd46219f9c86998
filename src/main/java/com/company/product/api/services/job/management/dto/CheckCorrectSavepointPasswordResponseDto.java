package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many recovery points the given password opens and how many it does not, with the opened
 * recovery points.
 */
@Getter
@AllArgsConstructor
public class CheckCorrectSavepointPasswordResponseDto {

    private final int successCount;
    private final int failedCount;
    private final List<SavepointDto> successSavepoints;
}
