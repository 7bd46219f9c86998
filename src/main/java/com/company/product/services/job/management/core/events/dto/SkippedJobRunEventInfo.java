package com.company.product.services.job.management.core.events.dto;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The scheduled run that was skipped, kept with its alarm so that it can be run later as it was
 * meant to.
 */
@Getter
@RequiredArgsConstructor
public class SkippedJobRunEventInfo {

    private final BasicAccountInfo accountInfo;
    private final JobRunTask.RUN_TYPE runType;
    private final Integer customKeepSavepointCount;
    private final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private final Long jobScheduleId;
}
