package com.company.product.services.productusage.core.dao;

import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.queries.CollectBackupCopyToTapeJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectBackupCopyToTapeRecoveryJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectFailedBackupCopyToTapeJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedBackupCopyToTapeRecoveryJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedReplicationFromBackupJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedSrActionRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectJobStatisticInfos;
import com.company.product.services.productusage.core.dao.queries.CollectJobWithEnabledOptionInfo;
import com.company.product.services.productusage.core.dao.queries.CollectReplicationFromBackupJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectSiteRecoveryActionStatisticInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulBackupCopyToTapeJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulReplicationFromBackupJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulSrActionRunInfos;
import com.company.product.services.productusage.core.dao.queries.SiteRecoveryActionQueryLists;

import jakarta.persistence.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads the usage statistics of the product bundle. Every method runs in the current session, so
 * callers open a read transaction around it.
 */
@Repository
public class ProductUsageDao {

    // language=HQL
    private static final String QUERY_NO_OF_ACTIONS_BY_TYPE = """
        SELECT
            (CASE
               WHEN a.type in (:failoverActionTypes) THEN 'FAILOVER'
               WHEN a.type in (:failbackActionTypes) THEN 'FAILBACK'
            END) AS jobType,
            CAST(COUNT(a.id) AS int) AS noOfActions
        FROM SiteRecoveryAction a
        WHERE a.type in (:failoverActionTypes) OR a.type in (:failbackActionTypes)
        GROUP BY jobType
        """;

    // language=HQL
    private static final String QUERY_SR_ACTION_SUMMARIES = """
        SELECT
            (CASE
               WHEN a.type in (:failoverActionTypes) THEN 'FAILOVER'
               WHEN a.type in (:failbackActionTypes) THEN 'FAILBACK'
            END) AS jobType,
            'NONE' AS hvType
        FROM SiteRecoveryAction a
        WHERE a.type in (:failoverActionTypes) OR a.type in (:failbackActionTypes)
        ORDER BY a.id
        """;

    // language=HQL
    private static final String QUERY_COUNT_BACKUP_OBJECTS_WITH_IMMUTABLE_RPS = """
        SELECT CAST(COUNT(DISTINCT bo.id) AS int)
        FROM BackupObject bo
            JOIN bo.savepoints sp
        WHERE sp.immutableExpired IS NOT NULL AND sp.immutableExpired > :now
        """;

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public List<JobStatisticInfo> collectJobStatisticInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        return new CollectJobStatisticInfos(session()).run(jobTypes, hvTypes);
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulJobRunInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        return new CollectSuccessfulJobRunInfos(session()).run(jobTypes, hvTypes);
    }

    public List<FailedJobRunInfo> collectFailedJobRunInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        return new CollectFailedJobRunInfos(session()).run(jobTypes, hvTypes);
    }

    public JobStatisticInfo collectReplicationFromBackupJobStatisticInfo() {
        return new CollectReplicationFromBackupJobStatisticInfo(session()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulReplicationFromBackupJobRunInfo() {
        return new CollectSuccessfulReplicationFromBackupJobRunInfos(session()).run();
    }

    public List<FailedJobRunInfo> collectFailedReplicationFromBackupJobRunInfo() {
        return new CollectFailedReplicationFromBackupJobRunInfos(session()).run();
    }

    public JobStatisticInfo collectBackupCopyToTapeJobStatisticInfo() {
        return new CollectBackupCopyToTapeJobStatisticInfo(session()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeJobRunInfo() {
        return new CollectSuccessfulBackupCopyToTapeJobRunInfos(session()).run();
    }

    public List<FailedJobRunInfo> collectFailedBackupCopyToTapeJobRunInfo() {
        return new CollectFailedBackupCopyToTapeJobRunInfos(session()).run();
    }

    public JobStatisticInfo collectBackupCopyToTapeRecoveryJobStatisticInfo() {
        return new CollectBackupCopyToTapeRecoveryJobStatisticInfo(session()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeRecoveryJobRunInfo() {
        return new CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos(session()).run();
    }

    public List<FailedJobRunInfo> collectFailedBackupCopyToTapeRecoveryJobRunInfo() {
        return new CollectFailedBackupCopyToTapeRecoveryJobRunInfos(session()).run();
    }

    public List<SiteRecoveryActionStatisticInfo> collectActionStatisticInfos() {
        return new CollectSiteRecoveryActionStatisticInfos(session()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulSrActionRunInfo() {
        return new CollectSuccessfulSrActionRunInfos(session()).run();
    }

    public List<FailedJobRunInfo> collectFailedSrActionRunInfo() {
        return new CollectFailedSrActionRunInfos(session()).run();
    }

    public JobWithEnabledOptionInfo collectJobWithEnabledOptionInfo() {
        return new CollectJobWithEnabledOptionInfo(session()).run();
    }

    /**
     * The number of configured site recovery actions per kind (FAILOVER or FAILBACK); kinds
     * without actions are absent.
     */
    public Map<String, Integer> collectNoOfActionsByType() {
        List<Tuple> tuples = session().createQuery(QUERY_NO_OF_ACTIONS_BY_TYPE, Tuple.class)
                .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
                .list();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Tuple tuple : tuples) {
            result.put(String.valueOf(tuple.get("jobType")), (Integer) tuple.get("noOfActions"));
        }
        return result;
    }

    /**
     * One summary per configured failover or failback action.
     */
    public List<SiteRecoveryActionSummaryInfo> collectSiteRecoveryActionSummaryInfos() {
        List<Tuple> tuples = session().createQuery(QUERY_SR_ACTION_SUMMARIES, Tuple.class)
                .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
                .list();
        List<SiteRecoveryActionSummaryInfo> result = new ArrayList<>(tuples.size());
        for (Tuple tuple : tuples) {
            result.add(new SiteRecoveryActionSummaryInfo()
                    .setJobType(String.valueOf(tuple.get("jobType")))
                    .setHvType(String.valueOf(tuple.get("hvType"))));
        }
        return result;
    }

    /**
     * The number of backups that hold at least one recovery point still under immutability.
     */
    public int countBackupObjectsWithImmutableRps() {
        Integer count = session().createQuery(QUERY_COUNT_BACKUP_OBJECTS_WITH_IMMUTABLE_RPS, Integer.class)
                .setParameter("now", new DateTime())
                .uniqueResult();
        return count == null ? 0 : count;
    }

    /**
     * The recovery session section of the bundle; it carries no values of its own.
     */
    public RecoverySessionInfo collectRecoverySessionInfo() {
        return new RecoverySessionInfo();
    }

    /**
     * The administration section of the bundle; it carries no values of its own.
     */
    public AdministrationInfo collectAdministrationInfo() {
        return new AdministrationInfo();
    }

    /**
     * The job to destination section of the bundle for the job types; it carries no values of its
     * own.
     */
    public JobToDestinationInfo collectJobToDestinationInfo(List<Job.TYPE> jobTypes) {
        return new JobToDestinationInfo();
    }
}
