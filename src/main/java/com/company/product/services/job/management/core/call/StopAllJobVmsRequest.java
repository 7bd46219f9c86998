package com.company.product.services.job.management.core.call;

import com.company.product.services.core.request.AbstractObjectProgressReportingRequest;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stops the jobs and waits for them to end; each job that ended is reported to the request's handler.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StopAllJobVmsRequest extends AbstractObjectProgressReportingRequest<Job> {

    private List<Job> jobs;
    private int secondsToWait;
    private JobRunTask.STOP_REASON reason;
    private I18nKey reasonDescription;
}
