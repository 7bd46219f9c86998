package com.company.product.services.job.management.core.call;

import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunJobRequest {

    private JobRunTask.RUN_TYPE runType;

    private String[] sourceVids;
}
