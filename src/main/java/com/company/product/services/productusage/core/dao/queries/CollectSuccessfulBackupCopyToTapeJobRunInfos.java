/*
 * Lists the backup-copy-to-tape job runs that succeeded and finished inside the current usage
 * window, one SuccessfulJobRunInfo per run. run() takes the window bounds from JobRunWindow, binds
 * them with the job type, target storage and state filters into the HQL query below, and converts
 * each Tuple row with ProductUsageTupleMappers. The class keeps no state besides the Session given
 * to its constructor.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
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
 * Backup Copy to Tape job instances finished successfully within the telemetry window.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class CollectSuccessfulBackupCopyToTapeJobRunInfos {

    /**
     * jobType and hvType are string literals, so every row reports BACKUP_COPY and TAPE whatever
     * the job's own hvType is. Counts, size and duration come from the execution's summary row.
     * The window is half-open: a run finishing exactly at windowTo is excluded, one finishing
     * exactly at windowFrom is included.
     */
    private final static String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE = "SELECT\n"
            + "    je.id AS jobRunId,\n"
            + "    'BACKUP_COPY' AS jobType,\n"
            + "    'TAPE' AS hvType,\n"
            + "    jesum.vmPlannedCount AS noOfJobObjects,\n"
            + "    jesum.dataTransferred AS backupDataSizeTotal,\n"
            + "    jesum.duration AS jobRunDurationInMilliseconds,\n"
            + "    je.finished AS finished\n"
            + "FROM JobExecution je\n"
            + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id\n"
            + "    JOIN Job j ON je.job = j.id\n"
            + "WHERE j.type = :backupCopyJobType\n"
            + "    AND j.targetStorageType = :tapeTargetStorage\n"
            + "    AND je.state = :jeSucceeded\n"
            + "    AND je.finished >= :windowFrom AND je.finished < :windowTo\n";

    /**
     * Set once through the Lombok-generated constructor; FieldDefaults makes it private and final.
     */
    Session session;

    public List<SuccessfulJobRunInfo> run() {
        // Read once so that both bounds come from the same window object.
        final var window = JobRunWindow.current();
        // All five named parameters must be bound before list(); the enum constants pick
        // backup-copy jobs aimed at tape and executions in the succeeded state.
        final var tuples = session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE, Tuple.class)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();

        // Each tuple element carries the alias given in the select, which is what the mapper
        // receives for every row.
        return tuples.stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }

}
