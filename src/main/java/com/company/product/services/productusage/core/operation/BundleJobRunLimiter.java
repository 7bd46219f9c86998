/*
 * Keeps a usage bundle within two caps: at most 10000 job-run rows and at most 10000 error rows
 * across all runs. It first gathers the successful and failed run rows of every statistic on a
 * JobInfo into one list, each entry remembering the list that holds it. It then walks that list
 * newest first. Older runs past the row cap are marked for removal whole. Newer runs that exceed
 * the remaining error budget have their error lists cut down in place. The marked rows are then
 * removed from their owning lists, and the number of dropped runs and error rows is written to
 * GeneralInfo.
 */
package com.company.product.services.productusage.core.operation;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.GeneralInfo;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/** Keeps Product Usage bundle uploads bounded by dropping the oldest job runs and excess error rows. */
final class BundleJobRunLimiter {

    /** Maximum successful plus failed job run rows that can be uploaded in one bundle. */
    static final int MAX_JOB_RUN_ROWS = 10000;

    /** Maximum failed job run error rows that can be uploaded in one bundle. */
    static final int MAX_ERROR_ROWS = 10000;

    /**
     * Sorts runs by finish time, latest first, with runs that have no finish time at the end, so
     * those are the first to fall past the row cap.
     */
    private static final Comparator<Run> NEWEST_FIRST = Comparator.comparing(
            run -> run.finished,
            Comparator.nullsLast(Comparator.reverseOrder())
    );

    private BundleJobRunLimiter() { }

    /** A job-run row plus the contextual parent list that owns it. */
    private record Run(
            Object row,
            List<?> owner,
            DateTime finished,
            List<JobRunErrorInfo> errors
    ) { }

    /**
     * Mutates the main DTO in place. The general info is updated to record how much data was
     * intentionally dropped.
     */
    static void limit(JobInfo jobInfo, GeneralInfo generalInfo) {
        List<Run> runs = collectRuns(jobInfo);
        // List.sort is stable, so runs with equal finish times keep their collection order; that
        // order follows getDeclaredFields, which Java does not guarantee.
        runs.sort(NEWEST_FIRST);

        int runsLeftOut = 0;
        int errorRowsLeftOut = 0;
        int errorRowsLeft = MAX_ERROR_ROWS;
        // Owner lists are keyed by identity because List.equals compares contents, so two distinct
        // lists holding equal rows would otherwise share one set.
        Map<List<?>, Set<Object>> leftOut = new IdentityHashMap<>();

        for (int i = 0; i < runs.size(); i++) {
            Run run = runs.get(i);
            int errorRows = run.errors == null ? 0 : run.errors.size();
            // Index 10000 onward (the 10001st newest run and older) is dropped whole; its error
            // rows count as left out but take nothing from the error budget.
            if (i >= MAX_JOB_RUN_ROWS) {
                runsLeftOut++;
                errorRowsLeftOut += errorRows;
                leftOut.computeIfAbsent(run.owner, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                        .add(run.row);
                continue;
            }

            // The error budget is spent newest run first. Example: 3 left and a run with 5 errors
            // clears errors 3 and 4, adds 2 to the left-out count, and sets the budget to 0, so
            // every later run loses all its errors. This branch implies errorRows > 0, so errors
            // is non-null here.
            if (errorRows > errorRowsLeft) {
                errorRowsLeftOut += errorRows - errorRowsLeft;
                run.errors.subList(errorRowsLeft, errorRows).clear();
                errorRowsLeft = 0;
            } else {
                errorRowsLeft -= errorRows;
            }
        }

        // Remove dropped rows by identity so equal DTO rows in other contexts are untouched.
        leftOut.forEach((owner, rows) -> owner.removeIf(rows::contains));

        // Both counts are zero when neither cap was reached.
        generalInfo
                .setNoOfJobRunsLeftOut(runsLeftOut)
                .setNoOfErrorRowsLeftOut(errorRowsLeftOut);
    }

    /**
     * Flattens the runs of all statistics, successful before failed within each statistic; objects
     * of any other type are skipped, and each Run's owner is the very list its row came from.
     */
    private static List<Run> collectRuns(JobInfo jobInfo) {
        List<Run> runs = new ArrayList<>();
        for (Object statistic : getStatistics(jobInfo)) {
            if (statistic instanceof JobStatisticInfo info) {
                addSuccessful(runs, info.getSuccessfulJobRuns());
                addFailed(runs, info.getFailedJobRuns());
            } else if (statistic instanceof SiteRecoveryActionStatisticInfo info) {
                addSuccessful(runs, info.getSuccessfulActionRuns());
                addFailed(runs, info.getFailedActionRuns());
            }
        }
        return runs;
    }

    /**
     * Reads by reflection only the fields declared directly on JobInfo whose type is exactly one
     * of the two statistic classes, so inherited fields and fields of a subtype are not seen; null
     * fields are skipped.
     */
    static List<Object> getStatistics(JobInfo jobInfo) {
        List<Object> statistics = new ArrayList<>();
        for (Field field : JobInfo.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (type == JobStatisticInfo.class || type == SiteRecoveryActionStatisticInfo.class) {
                try {
                    // Needed so that private fields can be read.
                    field.setAccessible(true);
                    Object value = field.get(jobInfo);
                    if (value != null) {
                        statistics.add(value);
                    }
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked, so callers of limit need no checked exception handling.
                    throw new IllegalStateException(e);
                }
            }
        }
        return statistics;
    }

    /**
     * Successful runs carry no error list, so they never use error budget.
     */
    private static void addSuccessful(List<Run> runs, List<SuccessfulJobRunInfo> rows) {
        if (rows != null) {
            rows.forEach(row -> runs.add(new Run(row, rows, row.getFinished(), null)));
        }
    }

    /**
     * Failed runs keep a reference to their error list so that limit can trim it in place; a null
     * list counts as zero errors.
     */
    private static void addFailed(List<Run> runs, List<FailedJobRunInfo> rows) {
        if (rows != null) {
            rows.forEach(row -> runs.add(new Run(row, rows, row.getFinished(), row.getJobRunErrors())));
        }
    }
}
