package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.function.Consumer;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over repository maintenance executions. They run in the session bound to the current
 * thread, so callers must already have a transaction open.
 */
@Repository
public class RepositoryMaintenanceExecutionDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Removes the executions added before the given time, handing each to the callback first.
     */
    public void removeOlderThan(DateTime killAllBefore, Consumer<MaintenanceExecution> callback) {
        List<MaintenanceExecution> executions = sessionFactory.getCurrentSession()
                .createQuery("FROM MaintenanceExecution me WHERE me.added < :before", MaintenanceExecution.class)
                .setParameter("before", killAllBefore)
                .list();
        for (MaintenanceExecution execution : executions) {
            callback.accept(execution);
            sessionFactory.getCurrentSession().delete(execution);
        }
    }

    /**
     * Marks every execution that is still created or running as failed, e.g. after a restart.
     */
    public void failNotFinishedExecutions() {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE MaintenanceExecution me SET me.state = :failed, me.finished = :now WHERE me.state IN (:states)")
                .setParameter("failed", MaintenanceExecution.STATE.FAILED)
                .setParameter("now", DatetimeUtils.getCurrentDatetime())
                .setParameterList("states", List.of(MaintenanceExecution.STATE.CREATED, MaintenanceExecution.STATE.RUNNING))
                .executeUpdate();
    }

    /**
     * The most recently started execution of the type on the repository, or null.
     */
    public MaintenanceExecution getRecentExecution(BackupRepository repository, MaintenanceExecution.TYPE maintenanceType) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM MaintenanceExecution me WHERE me.repository = :repository AND me.type = :type ORDER BY me.started DESC, me.id DESC",
                        MaintenanceExecution.class)
                .setParameter("repository", repository)
                .setParameter("type", maintenanceType)
                .setMaxResults(1)
                .uniqueResult();
    }

    /**
     * The latest succeeded executions, newest first.
     */
    public List<MaintenanceExecution> getSucceededExecutions(int maxResults) {
        return byState(List.of(MaintenanceExecution.STATE.SUCCEEDED), maxResults);
    }

    /**
     * The executions that are running now, newest first.
     */
    public List<MaintenanceExecution> getRunningExecutions(int maxResults) {
        return byState(List.of(MaintenanceExecution.STATE.RUNNING), maxResults);
    }

    /**
     * The finished executions that started within the range, newest first.
     */
    public List<MaintenanceExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM MaintenanceExecution me WHERE me.finished IS NOT NULL AND me.started >= :start AND me.started <= :finish "
                        + "ORDER BY me.started DESC", MaintenanceExecution.class)
                .setParameter("start", start)
                .setParameter("finish", finish)
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * The finished executions of the repository that started after the given time, oldest first.
     * A null time gives them all.
     */
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(BackupRepository repository, DateTime lastStartedExecution) {
        Query<MaintenanceExecution> query = sessionFactory.getCurrentSession()
                .createQuery("FROM MaintenanceExecution me WHERE me.repository = :repository AND me.finished IS NOT NULL"
                        + (lastStartedExecution == null ? "" : " AND me.started > :after") + " ORDER BY me.started ASC",
                        MaintenanceExecution.class)
                .setParameter("repository", repository);
        if (lastStartedExecution != null) {
            query.setParameter("after", lastStartedExecution);
        }
        return query.list();
    }

    /**
     * The ids of the finished executions of the repository.
     */
    public List<Long> getFinishedExecutionIds(Long repositoryId) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT me.id FROM MaintenanceExecution me WHERE me.repository.id = :repositoryId AND me.finished IS NOT NULL",
                        Long.class)
                .setParameter("repositoryId", repositoryId)
                .list();
    }

    private List<MaintenanceExecution> byState(List<MaintenanceExecution.STATE> states, int maxResults) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM MaintenanceExecution me WHERE me.state IN (:states) ORDER BY me.started DESC, me.id DESC",
                        MaintenanceExecution.class)
                .setParameterList("states", states)
                .setMaxResults(maxResults)
                .list();
    }
}
