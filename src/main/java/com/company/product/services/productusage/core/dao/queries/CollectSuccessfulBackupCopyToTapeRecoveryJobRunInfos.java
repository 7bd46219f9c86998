/*
 * Lists the restore-from-tape job runs that succeeded and finished inside the current usage
 * window, as SuccessfulJobRunInfo entries. run() gets the window bounds, binds them together with
 * the recovery job type, the NONE hypervisor type and the succeeded state, then maps each Tuple
 * through ProductUsageTupleMappers. It matches jobs by their type and hvType, unlike the tape copy
 * query, which checks the target storage.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.hibernate.Session;

/**
 * Backup Copy to Tape Recovery (restore-from-tape) job instances finished successfully within the telemetry window.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos {

    /**
     * The selected jobType and hvType are fixed literals, so every row is reported as
     * RECOVERY_BACKUPS_FROM_TAPE with hvType NONE. The job must also have hvType NONE to match; a
     * recovery job with any other hvType is left out. Runs finishing at windowFrom count, runs
     * finishing at windowTo do not.
     */
    private final static String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY = "SELECT\n"
            + "    je.id AS jobRunId,\n"
            + "    'RECOVERY_BACKUPS_FROM_TAPE' AS jobType,\n"
            + "    'NONE' AS hvType,\n"
            + "    jesum.vmPlannedCount AS noOfJobObjects,\n"
            + "    jesum.dataTransferred AS backupDataSizeTotal,\n"
            + "    jesum.duration AS jobRunDurationInMilliseconds,\n"
            + "    je.finished AS finished\n"
            + "FROM JobExecution je\n"
            + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id\n"
            + "    JOIN Job j ON je.job = j.id\n"
            + "WHERE j.type = :recoveryFromTapeJobType\n"
            + "    AND j.hvType = :hvNone\n"
            + "    AND je.state = :jeSucceeded\n"
            + "    AND je.finished >= :windowFrom AND je.finished < :windowTo\n";

    /**
     * Only state of the class; supplied through the Lombok constructor and never reassigned.
     */
    Session session;

    public List<SuccessfulJobRunInfo> run() {
        // Fetched once per call, so both bounds belong to one window.
        final var window = JobRunWindow.current();
        // The query is typed to Tuple, so each result row exposes its aliased columns instead of
        // an entity.
        final var tuples = session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
                .setParameter("recoveryFromTapeJobType", Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                .setParameter("hvNone", CommonConstants.HvType.NONE)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();

        // Produces one SuccessfulJobRunInfo per returned row; if no run matches, the list is
        // empty.
        return tuples.stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }

}
