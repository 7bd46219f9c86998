package com.company.product.services.productusage.core.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.GeneralInfo;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class BundleJobRunLimiterTest {

    private static final DateTime DAY_1 = new DateTime(2024, 1, 1, 0, 0);

    private static FailedJobRunInfo failed(DateTime finished, int errors) {
        List<JobRunErrorInfo> rows = new ArrayList<>();
        for (int i = 0; i < errors; i++) {
            rows.add(new JobRunErrorInfo());
        }
        return new FailedJobRunInfo().setFinished(finished).setJobRunErrors(rows);
    }

    private static List<SuccessfulJobRunInfo> successful(int count) {
        List<SuccessfulJobRunInfo> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(new SuccessfulJobRunInfo().setFinished(DAY_1.plusDays(5).plusMinutes(i)));
        }
        return rows;
    }

    @Test
    void dropsTheOldestRunsBeyondTheRowCapWithTheirErrors() {
        FailedJobRunInfo newest = failed(DAY_1.plusDays(20), 3);
        FailedJobRunInfo oldest = failed(DAY_1, 4);
        FailedJobRunInfo unfinished = failed(null, 1);
        List<FailedJobRunInfo> failedRuns = new ArrayList<>(List.of(oldest, newest, unfinished));
        JobInfo jobInfo = new JobInfo()
                .setBackupCopyToTapeJobStatisticInfo(new JobStatisticInfo().setSuccessfulJobRuns(successful(BundleJobRunLimiter.MAX_JOB_RUN_ROWS - 1)))
                .setFailoverActionStatisticInfo(new SiteRecoveryActionStatisticInfo().setFailedActionRuns(failedRuns));
        GeneralInfo generalInfo = new GeneralInfo();

        BundleJobRunLimiter.limit(jobInfo, generalInfo);

        assertEquals(2, generalInfo.getNoOfJobRunsLeftOut());
        assertEquals(5, generalInfo.getNoOfErrorRowsLeftOut());
        assertEquals(List.of(newest), failedRuns);
        assertEquals(BundleJobRunLimiter.MAX_JOB_RUN_ROWS - 1, jobInfo.getBackupCopyToTapeJobStatisticInfo().getSuccessfulJobRuns().size());
        assertEquals(3, newest.getJobRunErrors().size());
    }

    @Test
    void sharesTheErrorBudgetNewestFirst() {
        FailedJobRunInfo newest = failed(DAY_1.plusDays(3), BundleJobRunLimiter.MAX_ERROR_ROWS - 2);
        FailedJobRunInfo middle = failed(DAY_1.plusDays(2), 5);
        FailedJobRunInfo oldest = failed(DAY_1.plusDays(1), 1);
        JobStatisticInfo statistic = new JobStatisticInfo().setFailedJobRuns(new ArrayList<>(List.of(oldest, middle, newest)));
        JobInfo jobInfo = new JobInfo().setReplicationFromBackupJobStatisticInfo(statistic);
        GeneralInfo generalInfo = new GeneralInfo();

        BundleJobRunLimiter.limit(jobInfo, generalInfo);

        assertEquals(0, generalInfo.getNoOfJobRunsLeftOut());
        assertEquals(4, generalInfo.getNoOfErrorRowsLeftOut());
        assertEquals(2, middle.getJobRunErrors().size());
        assertEquals(0, oldest.getJobRunErrors().size());
        assertSame(statistic, BundleJobRunLimiter.getStatistics(jobInfo).get(0));
    }
}
