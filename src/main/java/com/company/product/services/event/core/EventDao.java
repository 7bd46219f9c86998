package com.company.product.services.event.core;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries and bulk updates of saved events. Alarms are found by name and by the parameters (lParam,
 * rParam) or job they were raised for.
 */
@Repository
public class EventDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The latest event of the name; with undismissedOnly, only an undismissed one. Null parameters
     * are not compared.
     */
    public Event getLast(String name, Long lParam, Long rParam, Long jobId, boolean undismissedOnly) {
        StringBuilder hql = new StringBuilder("FROM Event e WHERE e.name = :name");
        if (lParam != null) {
            hql.append(" AND e.lParam = :lParam");
        }
        if (rParam != null) {
            hql.append(" AND e.rParam = :rParam");
        }
        if (jobId != null) {
            hql.append(" AND e.jobId = :jobId");
        }
        if (undismissedOnly) {
            hql.append(" AND (e.dismissed IS NULL OR e.dismissed = false)");
        }
        hql.append(" ORDER BY e.id DESC");
        Query<Event> query = sessionFactory.getCurrentSession().createQuery(hql.toString(), Event.class).setParameter("name", name);
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        List<Event> result = query.setMaxResults(1).list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Alarms to clear: those of the given names (all names when null or empty) for the parameters,
     * leaving out the names in excludedNames. Null parameters are not compared.
     */
    public List<Event> findAlarms(Collection<String> names, Collection<String> excludedNames, Long lParam, Long rParam, Long jobId,
                                  PlatformEventConstants.SEVERITY severity, boolean undismissedOnly) {
        StringBuilder hql = new StringBuilder("FROM Event e WHERE e.type = :type");
        if (names != null && !names.isEmpty()) {
            hql.append(" AND e.name IN (:names)");
        }
        if (excludedNames != null && !excludedNames.isEmpty()) {
            hql.append(" AND e.name NOT IN (:excludedNames)");
        }
        if (lParam != null) {
            hql.append(" AND e.lParam = :lParam");
        }
        if (rParam != null) {
            hql.append(" AND e.rParam = :rParam");
        }
        if (jobId != null) {
            hql.append(" AND e.jobId = :jobId");
        }
        if (severity != null) {
            hql.append(" AND e.severity = :severity");
        }
        if (undismissedOnly) {
            hql.append(" AND (e.dismissed IS NULL OR e.dismissed = false)");
        }
        Query<Event> query = sessionFactory.getCurrentSession().createQuery(hql.toString(), Event.class)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM);
        if (names != null && !names.isEmpty()) {
            query.setParameterList("names", names);
        }
        if (excludedNames != null && !excludedNames.isEmpty()) {
            query.setParameterList("excludedNames", excludedNames);
        }
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        if (rParam != null) {
            query.setParameter("rParam", rParam);
        }
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        if (severity != null) {
            query.setParameter("severity", severity);
        }
        return query.list();
    }

    /**
     * Undismissed alarms of jobs (of every job when jobIds is null), optionally of one severity.
     */
    public List<Event> findJobAlarms(Collection<Long> jobIds, PlatformEventConstants.SEVERITY severity) {
        if (jobIds != null && jobIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder hql = new StringBuilder("FROM Event e WHERE e.type = :type AND e.jobId IS NOT NULL AND (e.dismissed IS NULL OR e.dismissed = false)");
        if (jobIds != null) {
            hql.append(" AND e.jobId IN (:jobIds)");
        }
        if (severity != null) {
            hql.append(" AND e.severity = :severity");
        }
        Query<Event> query = sessionFactory.getCurrentSession().createQuery(hql.toString(), Event.class)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM);
        if (jobIds != null) {
            query.setParameterList("jobIds", jobIds);
        }
        if (severity != null) {
            query.setParameter("severity", severity);
        }
        return query.list();
    }

    /**
     * Undismissed alarms raised from a source (any when null), of the severities (any when empty), for an item id (any when null).
     */
    public List<Event> findAlarmsBySource(Integer source, Collection<PlatformEventConstants.SEVERITY> severities, Long lParam) {
        StringBuilder hql = new StringBuilder("FROM Event e WHERE e.type = :type AND (e.dismissed IS NULL OR e.dismissed = false)");
        if (source != null) {
            hql.append(" AND e.source = :source");
        }
        if (severities != null && !severities.isEmpty()) {
            hql.append(" AND e.severity IN (:severities)");
        }
        if (lParam != null) {
            hql.append(" AND e.lParam = :lParam");
        }
        Query<Event> query = sessionFactory.getCurrentSession().createQuery(hql.toString(), Event.class)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM);
        if (source != null) {
            query.setParameter("source", com.company.product.services.event.EventConstants.SOURCE_VALUES[source]);
        }
        if (severities != null && !severities.isEmpty()) {
            query.setParameterList("severities", severities);
        }
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        return query.list();
    }

    /**
     * Dismisses the alarms of the ids.
     */
    public int clearAlarms(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        return sessionFactory.getCurrentSession()
                .createQuery("UPDATE Event e SET e.dismissed = true, e.updated = :now WHERE e.id IN (:ids)")
                .setParameter("now", DateTime.now())
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    /**
     * Hides (or shows again) the alarms of a job, as when the job is disabled (or enabled).
     */
    public int setJobAlarmsHidden(Long jobId, boolean hidden) {
        return sessionFactory.getCurrentSession()
                .createQuery("UPDATE Event e SET e.hidden = :hidden WHERE e.jobId = :jobId AND e.type = :type")
                .setParameter("hidden", hidden)
                .setParameter("jobId", jobId)
                .setParameter("type", PlatformEventConstants.TYPE.ALARM)
                .executeUpdate();
    }
}
