/*
 * Collects the successful replication runs that read from a backup and finished inside the current
 * job-run window, as SuccessfulJobRunInfo beans. One HQL query joins each Job to its executions
 * and their summaries, keeps only succeeded executions, and turns each row into a bean by matching
 * column aliases to property names. The Hibernate session comes in through the Lombok-generated
 * constructor, and each call to run reads the window afresh.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * Successful {@code Job}s that have {@code fromBackup=true} within the telemetry window, reported as replication from backup.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class CollectSuccessfulReplicationFromBackupJobRunInfos {

    /**
     * These are REPLICATION jobs with fromBackup = true, reported under the labels 'REPLICATION'
     * and 'FROM_BACKUP'. No jobRunId column is selected, so aliasToBean leaves that property unset.
     */
    private final static String QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP = "SELECT\n"
            + "    'REPLICATION' AS jobType,\n"
            + "    'FROM_BACKUP' AS hvType,\n"
            + "    jesum.vmPlannedCount AS noOfJobObjects,\n"
            + "    jesum.dataTransferred AS backupDataSizeTotal,\n"
            + "    jesum.duration AS jobRunDurationInMilliseconds,\n"
            + "    je.finished AS finished\n"
            + "FROM Job j\n"
            + "    JOIN JobExecution je ON j.id = je.job\n"
            + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id\n"
            + "WHERE j.type = :jobType AND j.fromBackup = true\n"
            + "    AND je.state = :jeSucceeded\n"
            + "    AND je.finished >= :windowFrom AND je.finished < :windowTo\n";

    /**
     * This is the only field, so it is the single argument of the generated constructor; run uses
     * it but never opens or closes it.
     */
    Session session;

    /**
     * Returns one entry per matching execution, or an empty list when none qualify. The window is
     * half-open: a run finishing exactly at windowTo is left out.
     */
    public List<SuccessfulJobRunInfo> run() {
        // Taken once, so both bounds come from the same window object.
        final var window = JobRunWindow.current();
        // Every named parameter and the transformer are set before list(), so their order doesn't
        // matter here.
        return session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP)
                .setParameter("jobType", Job.TYPE.REPLICATION)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setResultTransformer(Transformers.aliasToBean(SuccessfulJobRunInfo.class))
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();
    }

}
