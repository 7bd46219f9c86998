/*
 * Reads and updates job records and their objects, containers, child objects and savepoints
 * through Hibernate queries on the session bound to the current context. Each public method builds
 * one HQL query, or for the Liquibase changelog check one native SQL query, binds its parameters,
 * runs it and turns the rows into a scalar, an entity, a list or a map. Lookups return null for a
 * missing single row and 0 for an empty count. Multi-column rows come back as Object arrays that
 * are cast by position, so the select order and the casts must change together.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.database.Database;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobDao {

    /**
     * Injected factory; every method calls getCurrentSession on it, so callers must run where a
     * current session is bound.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    public Job.TYPE getJobType(Long id) {
        Query<Job.TYPE> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT type FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);

        List<Job.TYPE> list = query.list();
        // No job with this id yields null instead of an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    public String getJobName(Long id) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT name FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);

        List<String> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null name means no filter. Otherwise the match is a case-insensitive substring, so "db"
     * becomes "%DB%" and matches a target named "prod-db-01". The inner join leaves out jobs that
     * have no objects.
     */
    public Map<Job, List<JobObject>> searchJobsAndJobObjects(@N String name) {
        org.hibernate.Query query;
        if (name == null) {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj ORDER BY obj.targetName");
        } else {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj "
                            + "WHERE upper(obj.targetName) like :name ORDER BY obj.targetName")
                    .setParameter("name", '%' + name.toUpperCase() + '%');
        }

        // With no SELECT clause, each row is a pair of Job and JobObject in the order of the FROM
        // clause, which is what the conversion below expects.
        List<Object[]> rawList = query.list();
        return convertToMapJobAndJobObject(rawList);

    }

    /**
     * Either filter may be null and is then left out; with both null this counts every object that
     * has a non-empty targetVid, across all jobs.
     */
    public long getJobObjectWithTargetCount(@N Job.TYPE jobType, @N CommonConstants.HvType jobHvType) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(*) "
                + "FROM JobObject jo WHERE jo.targetVid is not null AND jo.targetVid != ''";
        if (jobType != null) {
            hql += " AND jo.job.type = :jobType";
        }
        if (jobHvType != null) {
            hql += " AND jo.job.hvType = :hvType";
        }
        // Parameters are bound under the same conditions that added their clauses, since binding a
        // name missing from the query would fail.
        Query<Long> query = session.createQuery(hql);
        if (jobType != null) {
            query.setParameter("jobType", jobType);
        }
        if (jobHvType != null) {
            query.setParameter("hvType", jobHvType);
        }

        List<Long> result = query.list();

        return result.isEmpty() ? 0L : result.get(0);
    }

    /**
     * Groups job counts by hypervisor type and then by job type. For rows (X, A, 3) and (X, B, 1)
     * the result is {X: {A: 3, B: 1}}.
     */
    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCountForHypervisor() {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT hvType, type, COUNT(*) "
                        + "FROM Job job "
                        + "GROUP BY hvType, type")
                .setReadOnly(true)
                .setCacheable(true);

        List<Object[]> resultList = query.list();
        Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> resultMap = new HashMap<>();
        for (Object[] row : resultList) {
            CommonConstants.HvType hvType = (CommonConstants.HvType) row[0];
            Job.TYPE jobType = (Job.TYPE) row[1];
            // COUNT comes back as Long; toIntExact throws ArithmeticException rather than wrapping
            // if a count exceeds the int range.
            Integer count = Math.toIntExact((Long) row[2]);

            resultMap.computeIfAbsent(hvType, k -> new HashMap<>());
            // GROUP BY makes each (hvType, type) pair unique, so putIfAbsent never meets an
            // existing entry here.
            resultMap.get(hvType).putIfAbsent(jobType, count);
        }

        return resultMap;
    }

    /**
     * Reports whether the Liquibase changelog table holds a row with this changeset id, that is,
     * whether that changeset has been recorded as run.
     */
    public Boolean isDataConsistencyCheckApplied() {
        String sql = "SELECT COUNT(*) FROM " + Database.databaseChangeLogTableName + " WHERE Id = :id";
        org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createSQLQuery(sql);

        query.setParameter("id", "resetCustomStatesForSkipUnusedBlocksFix");

        Object result = query.uniqueResult();

        // The native COUNT result is cast to BigInteger, so this relies on the driver returning
        // that type.
        return ((BigInteger) result).longValue() > 0;
    }

    /**
     * Groups the join rows by Job using Job's equals and hashCode. Rows (J1,a), (J2,b), (J1,c)
     * give J1 -> [a, c] and J2 -> [b]. Each list keeps the query's row order, but the map itself
     * has no defined key order.
     */
    private Map<Job, List<JobObject>> convertToMapJobAndJobObject(List<Object[]> rawList) {
        Map<Job, List<JobObject>> result = new HashMap<>(5);
        for (Object[] o : rawList) {
            List<JobObject> list = result.get(o[0]);
            if (list == null) {
                // The new list is assigned and stored in one step, so the add below goes to the
                // list held by the map.
                result.put((Job) o[0], list = new ArrayList<>(3));
            }
            list.add((JobObject) o[1]);
        }
        return result;

    }

    /**
     * A bulk HQL update writes straight to the database and does not refresh Job instances already
     * loaded in the session.
     */
    public void updateLastViewed(Long id, DateTime timestamp) {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Job SET viewed = :timestamp WHERE id = :id")
                .setParameter("id", id).setParameter("timestamp", timestamp)
                .executeUpdate();
    }

    public Long getJobObjectCount(Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        List<Long> result = query.list();
        // A job with no objects yields 0, not null.
        return result.isEmpty() ? 0L : result.get(0);
    }

    public Long getChildObjectCount(Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        List<Long> result = query.list();
        return result.isEmpty() ? 0L : result.get(0);
    }

    /**
     * Returns the sourceVid of every child object under this parent job, in no particular order.
     */
    public List<String> getSourceObjectVidsFromChildJobObjects(Job job) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        return query.list();
    }

    public List<String> getSourceObjectVidsFromJobObjects(Job job) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        return query.list();
    }

    public List<String> getChildSourceVidsByParentSourceVids(Job job, Collection<String> parentSourceVids) {
        // A null or empty collection returns an empty list without querying, which also avoids
        // building an empty IN list.
        if (parentSourceVids == null || parentSourceVids.isEmpty()) {
            return new ArrayList<>();
        }

        // Rows are sorted by child id, so the result follows the order in which child objects were
        // stored.
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT co.sourceVid "
                        + "FROM ChildJobObject co "
                        + "WHERE co.parentJob = :job "
                                + "AND co.parentJobObject.sourceVid IN (:parentSourceVids) "
                        + "ORDER BY co.id ASC")
                .setParameter("job", job)
                .setParameterList("parentSourceVids", parentSourceVids)
                .setReadOnly(true);

        return query.list();
    }

    public List<SourceAndTargetVid> getSourceAndTargetObjectVidsFromJobObjects(Job job) {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid, targetVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        // Each row is a pair (sourceVid, targetVid) in select order and is wrapped into a
        // SourceAndTargetVid.
        return query.list().stream()
                .map(it -> new SourceAndTargetVid((String) it[0], (String) it[1]))
                .collect(Collectors.toList());
    }

    public List<String> getTargetStorageVidsFromJobObjects(Job job) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT targetStorageVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        return query.list();
    }

    /**
     * Sorting ascending by id and taking one row gives the lowest-id object; null if the job has
     * none.
     */
    public JobObject getFirstJobObject(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);

        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Same as getFirstJobObject but sorted descending, giving the highest-id object or null.
     */
    public JobObject getLastJobObject(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id DESC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);

        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    public Long getJobContainerCount(Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobContainer jc WHERE jc.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);

        List<Long> result = query.list();
        return result.isEmpty() ? 0L : result.get(0);
    }

    /**
     * Returns the container with the lowest id for this job, or null if it has none.
     */
    public JobContainer getFirstJobContainer(Job job) {
        Query<JobContainer> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobContainer jc WHERE jc.job = :job ORDER BY jc.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);

        List<JobContainer> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Counts the savepoints of the given jobs that carry an immutable expiry and takes the latest
     * expiry. The WHERE condition on sp.immutableExpired drops rows the left joins fill with
     * nulls. The ids are written into the query text, joined by commas.
     */
    public boolean hasAnyImmutableBackup(Long[] jobIdList) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(j.id), MAX(sp.immutableExpired)"
                + "FROM Job j "
                + "LEFT JOIN BackupObject bo ON j.uuid = bo.jobUuid "
                + "LEFT JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId "
                + "WHERE j.id in (" + StringUtils.joinWith(", ", jobIdList) + ") "
                + "AND sp.immutableExpired is not null";

        Query<Object[]> query = session.createQuery(hql);
        List<Object[]> result = query.list();
        // The aggregate query returns one row; a count of 0 means no immutable savepoint exists,
        // so the MAX column is not read.
        boolean hasImmutableRecoveryPoint = !result.isEmpty() && (Long) result.get(0)[0] > 0;
        if (hasImmutableRecoveryPoint) {
            DateTime immutableTime = (DateTime) result.get(0)[1];
            // True only while the latest expiry is still in the future; if every expiry has
            // passed, the backups count as no longer immutable.
            return immutableTime.isAfterNow();
        }
        return false;
    }

    /**
     * True if some job with an enabled schedule that keeps more than zero immutable savepoints has
     * an object whose target storage is this repository.
     */
    public boolean hasImmutableJobUseRepository(String repositoryVid) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(j.id) "
                + "FROM Job j "
                + "LEFT JOIN JobScheduleProperties js ON j.id = js.job "
                + "LEFT JOIN JobObject jo ON j.id = jo.job "
                + "WHERE js.keepImmutableSavepointCount > 0 "
                + "AND js.enabled = :enabled "
                + "AND jo.targetStorageVid = :targetStorageVid";

        Query<Long> query = session.createQuery(hql)
                .setParameter("enabled", true)
                .setParameter("targetStorageVid", repositoryVid);

        List<Long> result = query.list();
        return !result.isEmpty() && result.get(0) > 0;
    }

    /**
     * Maps every job id to its name, loading all jobs in one query.
     */
    public Map<Long, String> getJobNames() {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id, name FROM Job")
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<Long, String> result = new HashMap<>();
        for (Object[] info : list) {
            result.put((Long)info[0], (String)info[1]);
        }
        return result;
    }

    /**
     * Immutable pair of a job object's source and target vids; Lombok generates the constructor,
     * getters, value-based equals and hashCode, and toString.
     */
    @Getter
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class SourceAndTargetVid {
        private final String sourceVid;
        private final String targetVid;
    }

    /**
     * Maps every job uuid to its type. A job with a null type is kept with a null value, so
     * containsKey and a null get tell apart an unknown uuid and a job without a type.
     */
    public Map<String, Job.TYPE> getJobTypes() {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT uuid, type FROM Job")
                .setCacheable(true)
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<String, Job.TYPE> result = new HashMap<>();
        for (Object[] info : list) {
            Job.TYPE type = info[1] != null ? (Job.TYPE) info[1] : null;
            result.put((String) info[0], type);
        }
        return result;
    }

    /**
     * Returns all objects of the job sorted by id ascending, so the first and last elements match
     * getFirstJobObject and getLastJobObject.
     */
    public List<JobObject> getJobObjects(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }
}
