/*
 * Builds one SuccessfulJobRunInfo per successful Site Recovery action execution that finished
 * inside the current usage window. Item executions are joined to their action execution and
 * grouped per action run, giving an item count and a summed size. Failover or failback is chosen
 * from the action type through the lists in SiteRecoveryActionQueryLists, and the same class
 * decides which VM table supplies each item's size. run() binds those lists, the succeeded state
 * and the window bounds, then maps each Tuple with ProductUsageTupleMappers.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.hibernate.Session;

/**
 * Successful Site Recovery action (Failover / Failback) executions within the telemetry window, aggregated per action.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class CollectSuccessfulSrActionRunInfos {

    // itemVid is formatted as <prefix>-<id> with a prefix per provider type,
    // hence the explicit prefix per provider type in the CASE below.
    private final static String QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO = "SELECT\n"
            + "    (CASE\n"
            + "       WHEN actionRun.actionType in (:failoverActionTypes)\n"
            + "       THEN 'FAILOVER'\n"
            + "       WHEN actionRun.actionType in (:failbackActionTypes)\n"
            + "       THEN 'FAILBACK'\n"
            + "    END) AS jobType,\n"
            + "    'NONE' AS hvType,\n"
            + "    CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects,\n"
            + "    COALESCE(SUM((CASE\n"
            + "           WHEN actionRun.actionType in (:vmwarePairTypes)\n"
            + "           THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid)\n"
            + "           WHEN actionRun.actionType in (:hypervPairTypes)\n"
            + "           THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid)\n"
            + "           WHEN actionRun.actionType in (:proxmoxPairTypes)\n"
            + "           THEN (SELECT size FROM ProxmoxVirtualMachine WHERE concat('PROXMOX_VM-', id) = actionItemRun.itemVid)\n"
            + "           WHEN actionRun.actionType in (:awsPairTypes)\n"
            + "           THEN (SELECT size FROM Ami WHERE concat('AWS_AMI-', id) = actionItemRun.itemVid)\n"
            + "           ELSE 0\n"
            + "       END)\n"
            + "    ), 0) as backupDataSizeTotal,\n"
            + "    CAST((actionRun.finished - actionRun.started) as long) as jobRunDurationInMilliseconds,\n"
            + "    actionRun.finished as finished\n"
            + "FROM SiteRecoveryActionExecution actionRun\n"
            + "    JOIN SiteRecoveryActionItemExecution actionItemRun ON actionRun.id = actionItemRun.siteRecoveryActionExecution\n"
            + "WHERE actionRun.state = :actionRunSucceeded\n"
            + "    AND actionRun.finished >= :windowFrom AND actionRun.finished < :windowTo\n"
            + "GROUP BY actionRun.id, actionRun.finished\n";

    /**
     * Supplied once by the Lombok constructor and shared by every call to run().
     */
    Session session;

    /**
     * jobType is FAILOVER or FAILBACK by list membership; an action type in neither list gets no
     * CASE branch and so a null jobType. noOfJobObjects counts item executions: an action run with
     * two VMware items of size 10 and 20 yields 2 and a size total of 30. Items whose action type
     * is in no pair list add 0. A size subquery with no matching row gives null, which SUM skips,
     * and COALESCE turns an all-null sum into 0. Duration is finished minus started, cast to long.
     */
    public List<SuccessfulJobRunInfo> run() {
        // Fetched once so the from and to bounds are consistent.
        final var window = JobRunWindow.current();
        // Every named list and parameter used in the CASE expressions must be bound, even if no
        // action in the window uses that provider, or the query cannot run.
        final var tuples = session.createQuery(QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO, Tuple.class)
                .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
                .setParameterList("vmwarePairTypes", SiteRecoveryActionQueryLists.VMWARE_PAIR_TYPES)
                .setParameterList("hypervPairTypes", SiteRecoveryActionQueryLists.HYPERV_PAIR_TYPES)
                .setParameterList("proxmoxPairTypes", SiteRecoveryActionQueryLists.PROXMOX_PAIR_TYPES)
                .setParameterList("awsPairTypes", SiteRecoveryActionQueryLists.AWS_PAIR_TYPES)
                .setParameter("actionRunSucceeded", SiteRecoveryActionExecution.STATE.SUCCEEDED)
                .setParameter("windowFrom", window.getFrom())
                .setParameter("windowTo", window.getTo())
                .list();

        // Each grouped row becomes one SuccessfulJobRunInfo; action runs without any item
        // execution produce no row because of the inner join.
        return tuples.stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }

}
