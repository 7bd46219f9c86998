/*
 * Counts recovery points and successful and failed job runs for each job type and hypervisor type
 * pair chosen by the caller. The query joins jobs to their executions and, optionally, to
 * execution steps, then groups by the pair. Only succeeded steps count toward recovery points,
 * split into incremental, synthetic full and active full, and these counts have no window
 * condition. Run counts use only executions that finished inside the current window. Each tuple is
 * mapped one by one into the result list.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * HQL query to collect summary job details such as number of failed, succeeded and other job runs for each job
 * type and hypervisor type.
 */
@RequiredArgsConstructor
public final class CollectJobStatisticInfos {

    // language=HQL
    private static final String QUERY_LIST_OF_JOB_STATISTIC_INFO = """
        SELECT
            j.type AS jobType,
            j.hvType AS hvType,
            CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                AND jes.fullBackup = 'false' THEN 1 END) AS int) AS noOfIncrementalRps,
            CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                AND jes.fullBackup = 'true' AND je.fullBackupMode = :fullBackupSynthetic THEN 1 END) AS int) AS noOfFullSyntheticRps,
            CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                AND jes.fullBackup = 'true' AND (je.fullBackupMode = :fullBackupActive OR je.fullBackupMode IS NULL) THEN 1 END) AS int) AS noOfFullActiveRps,
            CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded
                AND je.finished >= :windowFrom AND je.finished < :windowTo
                THEN je.id END) AS int) AS noOfSuccessfulJobRuns,
            CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed
                AND je.finished >= :windowFrom AND je.finished < :windowTo
                THEN je.id END) AS int) AS noOfFailedJobRuns
        FROM Job j
            JOIN JobExecution je ON j.id = je.job
            LEFT JOIN JobExecutionStep jes ON je.id = jes.jobExecution
        WHERE j.type IN (:jobTypes) AND j.hvType IN (:hvTypes)
        GROUP BY j.type, j.hvType
        """;

    /**
     * Hibernate session the query runs in; it is supplied through the generated constructor.
     */
    private final Session session;

    /**
     * Executes the query.
     *
     * @param jobTypes list of job types
     * @param hvTypes  list of hypervisor types
     * @return list of job statistic info
     */
    public List<JobStatisticInfo> run(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        // The window bounds only the two run counts; step counts take in every execution of the
        // selected jobs.
        var window = JobRunWindow.current();
        // A step is full when fullBackup matches the text 'true'; a full step whose execution has
        // no fullBackupMode counts as active. Run counts use COUNT DISTINCT on the execution id
        // because the step join repeats an execution once per step. For example, a succeeded run
        // in the window with 2 succeeded incremental steps and 1 succeeded synthetic full step
        // gives 2 incremental, 1 synthetic and 1 successful run. A pair with no executions
        // produces no row.
        var tuples = session.createQuery(QUERY_LIST_OF_JOB_STATISTIC_INFO, Tuple.class)
            .setParameter("jesSucceeded", JobExecutionStep.STATE.SUCCEEDED)
            .setParameter("fullBackupSynthetic", JobExecution.FULL_BACKUP_MODE.SYNTHETIC)
            .setParameter("fullBackupActive", JobExecution.FULL_BACKUP_MODE.ACTIVE)
            .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
            .setParameter("jeFailed", JobExecution.STATE.FAILED)
            .setParameterList("jobTypes", jobTypes)
            .setParameterList("hvTypes", hvTypes)
            .setParameter("windowFrom", window.getFrom())
            .setParameter("windowTo", window.getTo())
            .list();

        // Each tuple becomes one JobStatisticInfo, one for each type and hypervisor group
        // returned.
        return tuples.stream()
            .map(ProductUsageTupleMappers::toJobStatisticInfo)
            .collect(Collectors.toList());
    }
}
