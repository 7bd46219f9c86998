/*
 * Lists failed site recovery action runs in the current window, each with its failover or failback
 * type, item count, summed VM size, duration and error events. Each row is one action run paired
 * with one error event, or with null event columns when none applies. run() binds the action-type
 * lists shared with the statistics query, the failed state, error severity, the action id prefix
 * and the window, then passes the tuples to the shared mapper. The size of each item comes from
 * the VM or AMI table for the action's platform, matched by prefixing that table's id to compare
 * with the item's vid. An item whose action type is in no platform list adds 0, and an action with
 * no items gets a count of 0 and a size of 0 through COALESCE.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * HQL query to get failed site recovery action run details.
 *
 * Error events are linked to an action run via relatedVid5 = concat('SR_ACTION_EXECUTION-', id); events of a job
 * run without such a link are attributed to its single failed action run.
 */
@RequiredArgsConstructor
public final class CollectFailedSrActionRunInfos {

    // language=HQL
    private static final String QUERY_LIST_OF_FAILED_SR_ACTION_INFO = """
        SELECT
            actionRun.id AS jobRunId,
            (CASE
               WHEN actionRun.actionType in (:failoverActionTypes)
               THEN 'FAILOVER'
               WHEN actionRun.actionType in (:failbackActionTypes)
               THEN 'FAILBACK'
            END) AS jobType,
            'NONE' AS hvType,
            CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects,
            COALESCE(SUM((CASE
                   WHEN actionRun.actionType in (:vmwarePairTypes)
                   THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid)
                   WHEN actionRun.actionType in (:hypervPairTypes)
                   THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid)
                   WHEN actionRun.actionType in (:proxmoxPairTypes)
                   THEN (SELECT size FROM ProxmoxVirtualMachine WHERE concat('PROXMOX_VM-', id) = actionItemRun.itemVid)
                   WHEN actionRun.actionType in (:awsPairTypes)
                   THEN (SELECT size FROM Ami WHERE concat('AWS_AMI-', id) = actionItemRun.itemVid)
                   ELSE 0
               END)
            ), 0) as backupDataSizeTotal,
            CAST((actionRun.finished - actionRun.started) as long) as jobRunDurationInMilliseconds,
            actionRun.finished as finished,
            e.id as eventId,
            e.name as code,
            e.description as reason,
            e.relatedVid1 as relatedVid1
        FROM SiteRecoveryActionExecution actionRun
            LEFT JOIN SiteRecoveryActionItemExecution actionItemRun
                ON actionRun.id = actionItemRun.siteRecoveryActionExecution
            LEFT JOIN Event e ON actionRun.jobExecution = e.jobExecutionId AND e.severity = :errorSeverity
                AND (e.relatedVid5 = concat(:actionVidPrefix, actionRun.id)
                    OR actionRun.jobExecution.id NOT IN (
                        SELECT runError.jobExecutionId FROM Event runError
                        WHERE runError.severity = :errorSeverity
                            AND runError.relatedVid5 LIKE :actionVidPattern ESCAPE '!'
                            AND runError.jobExecutionId IN (
                                SELECT failedAction.jobExecution.id FROM SiteRecoveryActionExecution failedAction
                                WHERE failedAction.state = :actionRunFailed
                            )
                    ) AND actionRun.jobExecution.id NOT IN (
                        SELECT failedRun.jobExecution.id FROM SiteRecoveryActionExecution failedRun
                        WHERE failedRun.state = :actionRunFailed
                        GROUP BY failedRun.jobExecution.id
                        HAVING COUNT(failedRun.id) > 1
                    ))
        WHERE actionRun.state = :actionRunFailed
            AND actionRun.finished >= :windowFrom AND actionRun.finished < :windowTo
        GROUP BY actionRun.id, e.id, actionRun.finished
        ORDER BY actionRun.id, e.id
        """;

    /**
     * Hibernate session the query runs in; it is supplied through the generated constructor.
     */
    private final Session session;

    /**
     * The item join and the event join multiply each other for one action run, so grouping by
     * event id keeps count and size right in each row. For example, 3 items and 2 events give 6
     * joined rows, which form 2 groups of 3, each with a count of 3. The duration is finished
     * minus started, cast to long. An action type that is in neither the failover nor the failback
     * list gets a null jobType.
     */
    public List<FailedJobRunInfo> run() {
        // The window is read once so both bounds come from the same call; it filters on the action
        // run's finished time, not the job run's.
        var window = JobRunWindow.current();
        // An error event of the action's job run joins in one of two cases. In the first, its
        // relatedVid5 names this action run. In the second, the job run has no error event whose
        // relatedVid5 starts with the prefix and exactly one failed action run. For example, job
        // run 7 has failed actions 10 and 11: an event tagged 'SR_ACTION_EXECUTION-10' attaches
        // only to 10, and an untagged event attaches to neither. Job run 8 has only failed action
        // 12, so its untagged events attach to 12.
        var tuples = session.createQuery(QUERY_LIST_OF_FAILED_SR_ACTION_INFO, Tuple.class)
            .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
            .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
            .setParameterList("vmwarePairTypes", SiteRecoveryActionQueryLists.VMWARE_PAIR_TYPES)
            .setParameterList("hypervPairTypes", SiteRecoveryActionQueryLists.HYPERV_PAIR_TYPES)
            .setParameterList("proxmoxPairTypes", SiteRecoveryActionQueryLists.PROXMOX_PAIR_TYPES)
            .setParameterList("awsPairTypes", SiteRecoveryActionQueryLists.AWS_PAIR_TYPES)
            .setParameter("actionRunFailed", SiteRecoveryActionExecution.STATE.FAILED)
            .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
            .setParameter("actionVidPrefix", "SR_ACTION_EXECUTION-")
            // underscores are escaped so LIKE matches the prefix literally
            .setParameter("actionVidPattern", "SR_ACTION_EXECUTION-".replace("_", "!_") + "%")
            .setParameter("windowFrom", window.getFrom())
            .setParameter("windowTo", window.getTo())
            .list();

        // Mapping of the tuples into the result list is left to the shared mapper.
        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
