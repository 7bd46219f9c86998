package com.company.product.services.job.jobStatistics.call;

import com.company.product.services.job.management.core.model.Job;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AddJobRunInfoRequest {

    private Job job;

    private DateTime started;

    private DateTime finished;

    private Boolean scheduledRun;
}
