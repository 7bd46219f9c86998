/*
 * Counts succeeded and failed runs of recovery-from-tape jobs whose hvType is NONE within the
 * current job run window, and returns them as one statistics record. run takes the window bound to
 * the calling thread, or the last 30 days when none is bound. It sets that window and the enum
 * parameters on the session's query and passes the single aggregate row to the shared mapper.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * Aggregate recovery jobs from tapes statistics
 */
@RequiredArgsConstructor
public final class CollectBackupCopyToTapeRecoveryJobStatisticInfo {
    /**
     * Exactly one row comes back because the query aggregates without grouping, so with no
     * matching jobs both counts are 0. A run is counted only when its state matches and its
     * finished time falls in [from, to). For example, a failed run that finished exactly at the
     * window's end is excluded, because the upper bound is exclusive.
     */
    private static final String QUERY_BACKUP_COPY_TO_TAPE_RECOVERY =
            """
                    SELECT
                        'RECOVERY_BACKUPS_FROM_TAPE' AS jobType,
                        'NONE' AS hvType,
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
                    WHERE j.type = :recoveryFromTapeJobType
                    AND j.hvType = :hvNone
                    """;

    private final Session session;

    public JobStatisticInfo run() {
        final JobRunWindow window = JobRunWindow.current();
        final Tuple result = session.createQuery(QUERY_BACKUP_COPY_TO_TAPE_RECOVERY,
                        Tuple.class)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("recoveryFromTapeJobType", Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                .setParameter("hvNone", CommonConstants.HvType.NONE)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .getSingleResult();
        return ProductUsageTupleMappers.toJobStatisticInfo(result);
    }
}
