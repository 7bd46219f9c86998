package com.company.product.api.services.job.management.dto;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of a bulk destination change: the names of the jobs that could not be changed.
 */
@Getter
@AllArgsConstructor
public class ChangeBulkJobsDestinationResponseDto {

    private final boolean success;
    private final List<String> failedJobs;

    public static ChangeBulkJobsDestinationResponseDto success() {
        return new ChangeBulkJobsDestinationResponseDto(true, Collections.emptyList());
    }

    public static ChangeBulkJobsDestinationResponseDto failed(List<String> failedJobs) {
        return new ChangeBulkJobsDestinationResponseDto(false, failedJobs);
    }
}
