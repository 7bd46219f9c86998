package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * HQL query to collect summary job details such as number of failed and succeeded job runs for
 * replication from backup jobs.
 */
@RequiredArgsConstructor
public final class CollectReplicationFromBackupJobStatisticInfo {

    // language=HQL
    private static final String QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP = """
        SELECT
            'REPLICATION' AS jobType,
            'FROM_BACKUP' AS hvType,
            0 AS noOfIncrementalRps,
            0 AS noOfFullSyntheticRps,
            0 AS noOfFullActiveRps,
            CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded
                AND je.finished >= :windowFrom AND je.finished < :windowTo
                THEN je.id END) as int) AS noOfSuccessfulJobRuns,
            CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed
                AND je.finished >= :windowFrom AND je.finished < :windowTo
                THEN je.id END) as int) AS noOfFailedJobRuns
        FROM Job j
            JOIN JobExecution je ON je.job = j.id
        WHERE j.type = :jobType AND j.fromBackup = true
        """;

    /**
     * Hibernate session the query runs in; it is never opened or closed here.
     */
    private final Session session;

    /**
     * Executes the query.
     *
     * @return job statistic info
     */
    public JobStatisticInfo run() {
        // Replication from backup is a REPLICATION job with fromBackup = true. The window applies
        // only inside the CASE, so runs outside it are joined but not counted.
        var window = JobRunWindow.current();
        // With aggregates and no GROUP BY the query always returns exactly one row, so
        // getSingleResult gets zero counts rather than no result. aliasToBean fills
        // JobStatisticInfo by alias name, so the aliases must match its property names.
        return (JobStatisticInfo) session.createQuery(QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP)
            .setParameter("jobType", Job.TYPE.REPLICATION)
            .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
            .setParameter("jeFailed", JobExecution.STATE.FAILED)
            .setResultTransformer(Transformers.aliasToBean(JobStatisticInfo.class))
            .setParameter("windowFrom", window.getFrom())
            .setParameter("windowTo", window.getTo())
            .getSingleResult();
    }
}
