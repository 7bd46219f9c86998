package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveJobResponseDto {

    private long jobId;
    private SAVE_JOB_RESULT result;

    public enum SAVE_JOB_RESULT {
        JOB_NOT_RUNNING,
        JOB_NOT_SAME_EXECUTION,
        OK
    }
}
