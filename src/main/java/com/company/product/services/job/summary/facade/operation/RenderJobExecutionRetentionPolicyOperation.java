package com.company.product.services.job.summary.facade.operation;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * The retention that applied to the savepoints of a run, as text for logs and reports: the custom
 * retention of the schedule that started the run when it had one, else the job's retention.
 */
@Component
public class RenderJobExecutionRetentionPolicyOperation {

    public String run(JobExecution jobExecution, JobOptions jobOptions) {
        if (jobExecution != null && jobExecution.getCustomKeepSavepointCount() != null
                && jobExecution.getCustomKeepSavepointType() != null) {
            return "Keep " + jobExecution.getCustomKeepSavepointCount() + " "
                    + jobExecution.getCustomKeepSavepointType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
        if (jobOptions == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        add(parts, jobOptions.getMaxSavepointCount(), "recovery points");
        add(parts, jobOptions.getKeepDayCount(), "daily");
        add(parts, jobOptions.getKeepWeekCount(), "weekly");
        add(parts, jobOptions.getKeepMonthCount(), "monthly");
        add(parts, jobOptions.getKeepYearCount(), "yearly");
        add(parts, jobOptions.getKeepImmutableCount(), "immutable");
        return parts.isEmpty() ? "" : "Keep " + String.join(", ", parts);
    }

    private static void add(List<String> parts, Integer count, String unit) {
        if (count != null && count > 0) {
            parts.add(count + " " + unit);
        }
    }
}
