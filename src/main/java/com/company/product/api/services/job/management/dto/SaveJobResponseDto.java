package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of a job save, with the id of the saved job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveJobResponseDto {

    private final SAVE_JOB_RESULT result;
    private long jobId;

    public SaveJobResponseDto(SAVE_JOB_RESULT result) {
        this.result = result;
    }

    public enum SAVE_JOB_RESULT {
        OK,
        JOB_NOT_RUNNING,
        JOB_NOT_SAME_EXECUTION
    }
}
