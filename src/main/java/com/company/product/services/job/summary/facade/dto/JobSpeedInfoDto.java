package com.company.product.services.job.summary.facade.dto;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobSpeedInfoDto {

    private DateTime date;

    private Long jobId;

    private String jobName;

    private Long speed;
}
