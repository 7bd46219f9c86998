package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about job process, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobProcessInfoDto {

    private String stepId;
    private String stepName;
    private ApiConstants.JOB_PROCESS_STATE crState;
    private Integer crProgress;
    private ApiConstants.JOB_PROCESS_STATE lrState;
    private Long crTotalDuration;
    private Long lrTotalDuration;
    private String jobExecutionStepState;
    private ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE type;
    private List<JobProcessLogicalStepDto> crLogicalSteps;
    private List<JobProcessLogicalStepDto> lrLogicalSteps;
}
