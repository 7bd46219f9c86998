package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of a job removal.
 */
@Getter
@AllArgsConstructor
public class RemoveJobResponseDto {

    private final REMOVE_JOB_RESULT result;

    public enum REMOVE_JOB_RESULT {
        OK,
        FAILED_TO_REMOVE_REPLICAS
    }
}
