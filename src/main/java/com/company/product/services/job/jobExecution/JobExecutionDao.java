package com.company.product.services.job.jobExecution;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries of job executions by state and time.
 */
@Repository
public class JobExecutionDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Ids of the finished executions that started before the date.
     */
    public List<Long> getOlderThan(DateTime killAllBefore) {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT je.id FROM JobExecution je WHERE je.started < :before AND je.state <> :running ORDER BY je.id", Long.class)
                .setParameter("before", killAllBefore)
                .setParameter("running", JobExecution.STATE.RUNNING)
                .list();
    }

    /**
     * Executions that finished between the dates, the latest first.
     */
    public List<JobExecution> getFinished(DateTime from, DateTime to, int max) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM JobExecution je WHERE je.state <> :running AND je.finished >= :from AND je.finished <= :to ORDER BY je.finished DESC",
                        JobExecution.class)
                .setParameter("running", JobExecution.STATE.RUNNING)
                .setParameter("from", from)
                .setParameter("to", to)
                .setMaxResults(max)
                .list();
    }

    public List<JobExecution> getByState(JobExecution.STATE state, int max) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM JobExecution je WHERE je.state = :state ORDER BY je.started DESC", JobExecution.class)
                .setParameter("state", state)
                .setMaxResults(max)
                .list();
    }

    /**
     * The latest executions of the job, leaving out those in the given states; none left out when
     * the list is empty.
     */
    public List<JobExecution> getLatest(Job job, List<JobExecution.STATE> excludedStates, int max) {
        String exclusion = excludedStates.isEmpty() ? "" : " AND je.state NOT IN (:excluded)";
        var query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobExecution je WHERE je.job = :job" + exclusion + " ORDER BY je.id DESC", JobExecution.class)
                .setParameter("job", job)
                .setMaxResults(max);
        if (!excludedStates.isEmpty()) {
            query.setParameterList("excluded", excludedStates);
        }
        return query.list();
    }

    /**
     * Executions of the job that started between the dates (any when a date is null), oldest first.
     */
    public List<JobExecution> getBetween(Job job, DateTime start, DateTime finish) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM JobExecution je WHERE je.job = :job AND (:start IS NULL OR je.started >= :start) AND (:finish IS NULL OR je.started <= :finish) ORDER BY je.started",
                        JobExecution.class)
                .setParameter("job", job)
                .setParameter("start", start)
                .setParameter("finish", finish)
                .list();
    }
}
