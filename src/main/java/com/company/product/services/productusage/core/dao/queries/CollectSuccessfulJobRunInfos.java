/*
 * Lists successful job runs finished inside the current usage window for the job types and
 * hypervisor types the caller passes in. Unlike the single-purpose collectors, jobType and hvType
 * come from the job row itself. run() binds both lists as IN parameters, adds the window bounds
 * and succeeded state, and maps every Tuple with ProductUsageTupleMappers.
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
 * Successfully finished job instances of the given job types / hypervisor types within the telemetry window.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class CollectSuccessfulJobRunInfos {

    /**
     * A run matches only if its job type is in jobTypes and its hvType is in hvTypes. For site
     * recovery jobs noOfJobObjects is the number of SiteRecoveryAction rows linked to the job, not
     * vmPlannedCount; for example a site recovery job with three actions reports 3 even if its
     * summary plans ten VMs. The CASE result is cast to int so both branches give one type.
     */
    private final static String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO = "SELECT\n"
            + "    je.id AS jobRunId,\n"
            + "    j.type AS jobType,\n"
            + "    j.hvType AS hvType,\n"
            + "    CAST((CASE WHEN j.type = :siteRecoveryJobType\n"
            + "    THEN (SELECT COUNT(*) FROM SiteRecoveryAction a WHERE a.job = j.id) ELSE jesum.vmPlannedCount END) AS int) AS noOfJobObjects,\n"
            + "    jesum.dataTransferred AS backupDataSizeTotal,\n"
            + "    jesum.duration AS jobRunDurationInMilliseconds,\n"
            + "    je.finished AS finished\n"
            + "FROM Job j\n"
            + "    JOIN JobExecution je ON j.id = je.job\n"
            + "    JOIN JobExecutionSummary jesum ON je.summary = jesum.id\n"
            + "WHERE j.type IN (:jobTypes)\n"
            + "    AND j.hvType IN (:hvTypes)\n"
            + "    AND je.state = :jobExecutionSucceeded\n"
            + "    AND je.finished >= :windowFrom AND je.finished < :windowTo\n";

    /**
     * Supplied once through the Lombok-generated constructor.
     */
    Session session;

    /**
     * jobTypes and hvTypes filter independently, so the result covers every pairing of a listed
     * type with a listed hypervisor type.
     */
    public List<SuccessfulJobRunInfo> run(final List<Job.TYPE> jobTypes, final List<CommonConstants.HvType> hvTypes) {
        final var window = JobRunWindow.current();
        // siteRecoveryJobType is bound even when SITE_RECOVERY is absent from jobTypes, because
        // the CASE in the select always refers to it.
        final var tuples = session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO, Tuple.class)
                .setParameter("siteRecoveryJobType", Job.TYPE.SITE_RECOVERY)
                .setParameter("jobExecutionSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameterList("jobTypes", jobTypes)
                .setParameterList("hvTypes", hvTypes)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();

        // The mapper turns each aliased tuple into a SuccessfulJobRunInfo, keeping the row order
        // the query returns.
        return tuples.stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }

}
