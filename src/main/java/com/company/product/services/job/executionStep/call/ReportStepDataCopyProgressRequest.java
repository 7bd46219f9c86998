package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportStepDataCopyProgressRequest {

    private JobExecutionStep jobExecutionStep;

    private Long speed;

    private Long dataTransferredUncompressed;

    private Long dataTransferred;

    private Long dataTransferredUncompressedLastRetry;

    private Long dataTransferredLastRetry;

    private Long duration;

    private Long bandwidthLimit;
}
