/*
 * Lists failed runs of backup copy jobs that target tape storage and finished inside the current
 * job run window, each paired with its error events and the backup objects its job objects point
 * to. run binds the thread's window (or the default last 30 days), the job type, storage type,
 * failed state and error severity. It fetches all rows with list() and passes them to the shared
 * mapper, which turns them into FailedJobRunInfo entries.
 */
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
 * List of failed backup copy to tape job runs statistics
 */
@RequiredArgsConstructor
public final class CollectFailedBackupCopyToTapeJobRunInfos {
    /**
     * Rows multiply per run: a run with two error events whose job points to backup objects with
     * two distinct hvType/isVmTemplate pairs gives 2 × 2 = 4 rows, while DISTINCT folds together
     * objects with equal pairs. The LEFT JOINs keep a failed run that has no error event or no
     * backup-object source, leaving its event or source columns null. The inner summary join drops
     * runs without a summary. Ordering by run id keeps each run's rows adjacent.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE =
            """
                    SELECT DISTINCT
                        je.id AS jobRunId,
                        e.id AS eventId,
                        bo.hvType as sourceHvType,
                        bo.isVmTemplate as isVmTemplate,
                        'BACKUP_COPY' AS jobType,
                        'TAPE' AS hvType,
                        jesum.vmPlannedCount AS noOfJobObjects,
                        jesum.dataTransferred AS backupDataSizeTotal,
                        jesum.duration AS jobRunDurationInMilliseconds,
                        je.finished AS finished,
                        e.name AS code,
                        e.description AS reason,
                        e.relatedVid1 AS relatedVid1
                    FROM JobExecution je
                        JOIN JobExecutionSummary jesum ON je.summary = jesum.id
                        JOIN Job j ON je.job = j.id
                        LEFT JOIN Event e ON je.id = e.jobExecutionId AND e.severity = :errorSeverity
                        LEFT JOIN JobObject jo ON j.id = jo.job
                            AND EXISTS (SELECT b.id FROM BackupObject b WHERE jo.sourceVid = CONCAT('BACKUP_OBJECT-', b.id))
                        LEFT JOIN BackupObject bo ON jo.sourceVid = CONCAT('BACKUP_OBJECT-', bo.id)
                    WHERE j.type = :backupCopyJobType
                        AND j.targetStorageType = :tapeTargetStorage
                        AND je.state = :jeFailed
                        AND je.finished >= :windowFrom AND je.finished < :windowTo
                    ORDER BY je.id, e.id, bo.hvType, bo.isVmTemplate
                    """;

    private final Session session;

    public List<FailedJobRunInfo> run() {
        final JobRunWindow window = JobRunWindow.current();
        final List<Tuple> result = session.createQuery(QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE,
                        Tuple.class)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();
        return ProductUsageTupleMappers.toFailedJobRunInfos(result);
    }
}
