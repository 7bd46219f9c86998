/*
 * Counts succeeded and failed runs of backup copy jobs that target tape storage within the current
 * job run window, and returns them as one statistics record. run reads the window bound to the
 * calling thread, or the last 30 days when none is bound. It binds that window and the enum values
 * into a single aggregate query on the session given to the constructor, then hands the one result
 * row to the shared tuple mapper.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * Aggregate backup-copy to tape job statistics.
 */
@RequiredArgsConstructor
public final class CollectBackupCopyToTapeJobStatisticInfo {
    /**
     * Without GROUP BY the aggregate yields exactly one row even when no job matches, so both
     * counts are then 0. The window test sits inside each CASE: runs of another state or outside
     * [from, to) give NULL, which COUNT skips, and DISTINCT keeps each run counted once. The
     * restore point columns are fixed at 0.
     */
    private static final String QUERY_BACKUP_COPY_TO_TAPE =
            """
                    SELECT
                        'BACKUP_COPY' AS jobType,
                        'TAPE' AS hvType,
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
                    WHERE j.type = :backupCopyJobType
                    AND j.targetStorageType = :tapeTargetStorage
                    """;

    private final Session session;

    public JobStatisticInfo run() {
        final JobRunWindow window = JobRunWindow.current();
        final Tuple result = session.createQuery(QUERY_BACKUP_COPY_TO_TAPE,
                        Tuple.class)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .getSingleResult();
        return ProductUsageTupleMappers.toJobStatisticInfo(result);
    }
}
