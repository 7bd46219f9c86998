package com.company.product.services.job.jobExecution.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionSummary {

    private String scheduleName;

    private Boolean scheduledRun;

    private Integer vmPlannedCount;

    private Integer vmOkCount;

    private Integer vmFailedCount;

    private Integer vmSkippedCount;

    private Integer vmStoppedCount;

    private Integer progress;

    private Long dataTransferredUncompressed;

    private Long speed;

    private Long duration;

    private Integer compressionRatio;

    private Long dataTransferred;
}
