/*
 * Counts successful and failed site recovery action runs in the current window, with one row per
 * failover or failback group. Action types are sorted into the groups by the same lists the
 * failed-action query uses. Each row carries the label 'NONE' as its hypervisor type and 0 as its
 * action count. Hibernate's alias-to-bean transformer builds a SiteRecoveryActionStatisticInfo
 * from the aliases of each row.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.productusage.core.dao.JobRunWindow;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * HQL query to collect count of failed and succeeded site recovery action runs.
 *
 * Counts are driven by the action executions, grouped into failover and failback action types.
 */
@RequiredArgsConstructor
public final class CollectSiteRecoveryActionStatisticInfos {

    // language=HQL
    private static final String QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO = """
        SELECT
            (CASE
               WHEN actionRun.actionType in (:failoverActionTypes) THEN 'FAILOVER'
               WHEN actionRun.actionType in (:failbackActionTypes) THEN 'FAILBACK'
            END) AS jobType,
            'NONE' AS hvType,
            0 AS noOfActions,
            CAST(COUNT(CASE WHEN actionRun.state = :actionRunSucceeded
                AND actionRun.finished >= :windowFrom AND actionRun.finished < :windowTo
            THEN 1 END) as int) AS noOfSuccessfulActionRuns,
            CAST(COUNT(CASE WHEN actionRun.state = :actionRunFailed
                AND actionRun.finished >= :windowFrom AND actionRun.finished < :windowTo
            THEN 1 END) as int) AS noOfFailedActionRuns
        FROM Job j
            JOIN JobExecution je ON j.id = je.job
            JOIN SiteRecoveryActionExecution actionRun ON je.id = actionRun.jobExecution
        GROUP BY jobType, hvType
        """;

    /**
     * Hibernate session the query runs in; it is supplied through the generated constructor.
     */
    private final Session session;

    /**
     * Executes the query.
     *
     * @return list of site recovery action statistic info
     */
    public List<SiteRecoveryActionStatisticInfo> run() {
        // The window applies inside each COUNT, so action runs outside it still form groups but
        // add nothing. A group can therefore show 0 for both counts.
        var window = JobRunWindow.current();
        // An action run counts only if its job execution and job exist, because of the inner
        // joins. COUNT of a CASE with no ELSE counts only the matching rows. An action type in
        // neither list falls into a group with a null jobType. The untyped query together with the
        // transformer returns the beans as a raw list.
        return session.createQuery(QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO)
            .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
            .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
            .setParameter("actionRunSucceeded", SiteRecoveryActionExecution.STATE.SUCCEEDED)
            .setParameter("actionRunFailed", SiteRecoveryActionExecution.STATE.FAILED)
            .setResultTransformer(Transformers.aliasToBean(SiteRecoveryActionStatisticInfo.class))
            .setParameter("windowFrom", window.getFrom())
            .setParameter("windowTo", window.getTo())
            .list();
    }
}
