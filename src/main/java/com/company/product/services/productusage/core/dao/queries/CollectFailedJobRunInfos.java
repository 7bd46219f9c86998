/*
 * Lists failed runs that finished inside the current job run window, for any caller-chosen set of
 * job types and hvTypes, with one row per error event. run binds both lists as IN parameters,
 * along with the site recovery type, failed state, error severity and the thread's window (by
 * default the last 30 days). It maps every returned row through the shared mapper. Unlike the tape
 * queries, jobType and hvType come from the job itself.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * Query for collecting failed job run information for product usage bundle
 */
@RequiredArgsConstructor
public final class CollectFailedJobRunInfos {
    /**
     * noOfJobObjects counts the job's SiteRecoveryAction rows for site recovery jobs and uses the
     * summary's planned count otherwise; for example, a site recovery job with three actions
     * reports 3 whatever the summary holds. vmwareVmTemplate is true when any job object's
     * sourceVid is 'VM-' plus the id of a template VM. Without DISTINCT, a run with two error
     * events gives two rows, and a run with none gives one row with null event columns.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_INFO =
            """
                select
                    je.id as jobRunId,
                    j.type as jobType,
                    j.hvType as hvType,
                    cast(
                        case
                            when j.type = :siteRecoveryType
                            then (
                                select count(a.id)
                                from SiteRecoveryAction a
                                where a.job = j
                            )
                            else jesum.vmPlannedCount
                        end
                    as int) as noOfJobObjects,
                    jesum.dataTransferred as backupDataSizeTotal,
                    jesum.duration as jobRunDurationInMilliseconds,
                    je.finished as finished,
                    e.id as eventId,
                    e.name as code,
                    e.description as reason,
                    e.relatedVid1 as relatedVid1,
                    (
                        select case when count(vm.id) > 0 then true else false end
                        from JobObject jo, VmwareVirtualMachine vm
                        where jo.job = j
                          and jo.sourceVid = concat('VM-', str(vm.id))
                          and vm.isTemplate = true
                    ) as vmwareVmTemplate
                from JobExecution je
                    join je.job j
                    join je.summary jesum
                    left join Event e on e.jobExecutionId = je.id and e.severity = :errorSeverity
                where j.type in (:jobTypes)
                    and j.hvType in (:hvTypes)
                    and je.state = :failedState
                    and je.finished >= :windowFrom and je.finished < :windowTo
                order by je.id, e.id
                """;

    private final Session session;

    /**
     * Each list becomes an IN clause, so a run matches only when its job's type and hvType both
     * appear in the given lists.
     */
    public List<FailedJobRunInfo> run(final List<Job.TYPE> jobTypes,
                                      final List<CommonConstants.HvType> hvTypes) {
        final JobRunWindow window = JobRunWindow.current();
        final List<Tuple> result = session.createQuery(QUERY_LIST_OF_FAILED_JOB_INFO, Tuple.class)
                .setParameterList("jobTypes", jobTypes)
                .setParameterList("hvTypes", hvTypes)
                .setParameter("siteRecoveryType", Job.TYPE.SITE_RECOVERY)
                .setParameter("failedState", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();
        return ProductUsageTupleMappers.toFailedJobRunInfos(result);
    }
}
