package com.company.product.services.job.management.core.call;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StopJobRequest {

    private Long[] jobIds;

    private String[] sourceVids;

    private JobRunTask.STOP_TYPE stopType;

    private JobRunTask.STOP_REASON reason;

    private I18nKey reasonDescription;
}
