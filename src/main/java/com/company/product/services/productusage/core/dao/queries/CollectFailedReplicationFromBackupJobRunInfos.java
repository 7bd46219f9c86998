package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * HQL query to collect failed job run info for replication from backup jobs.
 *
 * Each failed job run finished within the current window is returned together with its error events, if any.
 */
@RequiredArgsConstructor
public final class CollectFailedReplicationFromBackupJobRunInfos {

    // language=HQL
    private static final String QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP = """
        SELECT
            je.id AS jobRunId,
            'REPLICATION' AS jobType,
            'FROM_BACKUP' AS hvType,
            jesum.vmPlannedCount AS noOfJobObjects,
            jesum.dataTransferred AS backupDataSizeTotal,
            jesum.duration AS jobRunDurationInMilliseconds,
            je.finished AS finished,
            e.id AS eventId,
            e.name AS code,
            e.description AS reason,
            e.relatedVid1 AS relatedVid1
        FROM Job j
            JOIN JobExecution je ON j.id = je.job
            JOIN JobExecutionSummary jesum ON je.summary = jesum.id
            LEFT JOIN Event e ON je.id = e.jobExecutionId AND e.severity = :errorSeverity
        WHERE j.type = :jobType AND j.fromBackup = true
            AND je.state = :jeFailed
            AND je.finished >= :windowFrom AND je.finished < :windowTo
        ORDER BY je.id, e.id
        """;

    /**
     * Hibernate session the query runs in; it is never opened or closed here.
     */
    private final Session session;

    public List<FailedJobRunInfo> run() {
        // The window is half-open: a run finishing exactly at getTo() is left out and belongs to
        // the next window.
        var window = JobRunWindow.current();
        // Replication from backup is stored as a REPLICATION job with fromBackup = true; the
        // REPLICATION and FROM_BACKUP labels are literals in the query.
        var tuples = session.createQuery(QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP, Tuple.class)
            .setParameter("jobType", Job.TYPE.REPLICATION)
            .setParameter("jeFailed", JobExecution.STATE.FAILED)
            .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
            .setParameter("windowFrom", window.getFrom())
            .setParameter("windowTo", window.getTo())
            .list();

        // Rows come one per failed run and error event, in run id then event id order; a run
        // without error events gives one row with null event columns.
        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
