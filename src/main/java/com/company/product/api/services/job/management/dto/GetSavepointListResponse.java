package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of recovery points, the total count, the latest recovery point and the pages that hold
 * the latest and the selected recovery point.
 */
@Getter
@AllArgsConstructor
public class GetSavepointListResponse {

    private final List<SavepointDto> savepoints;
    private final int totalCount;
    private final SavepointDto lastSavepoint;
    private final Integer lastSavepointPageIndex;
    private final Integer selectedSavepointPageIndex;
}
