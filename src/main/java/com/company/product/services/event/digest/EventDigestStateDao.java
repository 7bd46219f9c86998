/*
 * Keeps one digest row per event in the EventDigestStates table through native SQL on the current
 * Hibernate session, so every method needs a session already bound by the caller's transaction. A
 * row is either plain pending or deferred for a job step; deferred rows are later deleted by step,
 * turned pending by step or by event id, or paged through in event-id order. Acknowledging deletes
 * only pending rows. Retention deletes Events in bounded batches and spares events with deferred
 * or step-bound rows until a second, older cutoff, while the full wipe takes a Postgres path or a
 * referential-integrity path.
 */
package com.company.product.services.event.digest;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
class EventDigestStateDao {

    static final String TABLE_EVENT_DIGEST_STATES = "EventDigestStates";
    static final String RESTORE_REFERENTIAL_INTEGRITY = "ALTER TABLE Events SET REFERENTIAL_INTEGRITY TRUE NOCHECK";
    private static final int H2_LOCK_TIMEOUT = 50200;    // H2 error code for a lock timeout
    /**
     * The service repeats retention batches while one returns this many deletions, so a batch
     * deleting fewer ends its loop.
     */
    static final int RETENTION_BATCH_SIZE = 1000;    // Events deleted per retention batch

    @Autowired
    private SessionFactory sessionFactory;

    // Plain pending digest row.
    public void open(long eventId) {
        // States are stored as DIGEST_STATE ordinals, so reordering that enum's constants would
        // change the meaning of rows already stored.
        nativeQuery("INSERT INTO " + TABLE_EVENT_DIGEST_STATES + " (EventId, DeliveryState) VALUES (:eventId, :state)")
                .setParameter("eventId", eventId)
                .setParameter("state", EventConstants.DIGEST_STATE.PENDING.ordinal())
                .executeUpdate();
    }

    // Deletes only rows that are still pending.
    public int acknowledge(List<Long> eventIds) {
        // The pending filter means an acknowledgement never removes a row still parked as deferred
        // for a step.
        return nativeQuery("DELETE FROM " + TABLE_EVENT_DIGEST_STATES + " WHERE DeliveryState = :pending AND EventId IN (:eventIds)")
                .setParameter("pending", EventConstants.DIGEST_STATE.PENDING.ordinal())
                .setParameterList("eventIds", eventIds)
                .executeUpdate();
    }

    // Deletes the rows regardless of their state.
    public int deleteRows(List<Long> eventIds) {
        return nativeQuery("DELETE FROM " + TABLE_EVENT_DIGEST_STATES + " WHERE EventId IN (:eventIds)")
                .setParameterList("eventIds", eventIds)
                .executeUpdate();
    }

    // Deferred counterpart of open(): the row is parked for the given step.
    public void openDeferred(long eventId, long stepId) {
        // Only this insert sets JobExecutionStepId; rows from open() leave it null and come back
        // from findDeferred with a null stepId.
        nativeQuery("INSERT INTO " + TABLE_EVENT_DIGEST_STATES + " (EventId, DeliveryState, JobExecutionStepId) VALUES (:eventId, :state, :stepId)")
                .setParameter("eventId", eventId)
                .setParameter("state", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .setParameter("stepId", stepId)
                .executeUpdate();
    }

    // Deletes the step's rows that are still deferred.
    public int dropDeferred(long stepId) {
        return nativeQuery("DELETE FROM " + TABLE_EVENT_DIGEST_STATES + " WHERE DeliveryState = :deferred AND JobExecutionStepId = :stepId")
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .setParameter("stepId", stepId)
                .executeUpdate();
    }

    // Turns the step's deferred rows back into pending ones.
    public int releaseDeferred(long stepId) {
        // Only the step's rows that are still deferred change; rows already pending or of other
        // steps are untouched, and the count of changed rows is returned.
        return nativeQuery("UPDATE " + TABLE_EVENT_DIGEST_STATES + " SET DeliveryState = :pending WHERE DeliveryState = :deferred AND JobExecutionStepId = :stepId")
                .setParameter("pending", EventConstants.DIGEST_STATE.PENDING.ordinal())
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .setParameter("stepId", stepId)
                .executeUpdate();
    }

    // Highest deferred event id, or null if there is none.
    public Long maxDeferredEventId() {
        Object max = nativeQuery("SELECT MAX(EventId) FROM " + TABLE_EVENT_DIGEST_STATES + " WHERE DeliveryState = :deferred")
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .uniqueResult();
        return max == null ? null : ((Number) max).longValue();    // JDBC numeric widths vary by DB
    }

    /**
     * Keyset page: deferred rows with after < EventId <= upper, ascending, at most limit. With
     * after 0, upper 1200 and limit 500, if the 500th row has id 740, the next call passes after
     * 740 and the window stays at 1200.
     */
    public List<DeferredRow> findDeferred(long after, long upper, int limit) {
        List<?> rows = nativeQuery("SELECT EventId, JobExecutionStepId FROM " + TABLE_EVENT_DIGEST_STATES
            + " WHERE DeliveryState = :deferred AND EventId > :after AND EventId <= :upper ORDER BY EventId")
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .setParameter("after", after)
                .setParameter("upper", upper)
                .setMaxResults(limit)
                .list();
        List<DeferredRow> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            Object[] columns = (Object[]) row;
            // The step column is nullable and stays null here, so the sweep treats such a row as
            // having no open step.
            result.add(new DeferredRow(((Number) columns[0]).longValue(), columns[1] == null ? null : ((Number) columns[1]).longValue()));
        }
        return result;
    }

    public int releaseDeferredEvents(List<Long> eventIds) {
        // Matching on the deferred state leaves rows that changed state since they were read
        // unaffected.
        return nativeQuery("UPDATE " + TABLE_EVENT_DIGEST_STATES + " SET DeliveryState = :pending WHERE DeliveryState = :deferred AND EventId IN (:eventIds)")
                .setParameter("pending", EventConstants.DIGEST_STATE.PENDING.ordinal())
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .setParameterList("eventIds", eventIds)
                .executeUpdate();
    }

    // Deletes up to one batch of events added before the cutoff, oldest first. Events with a
    // deferred or step-bound digest row are kept until the hard cutoff.
    public int removeEventsOlderThan(long cutoffMillis, long hardCutoffMillis) {
        Session session = sessionFactory.getCurrentSession();
        // The LIMIT sits in the inner select because the delete is capped through the id list.
        // With cutoff 30 days back, the service puts hardCutoff 60 days back: a 45-day-old event
        // with a deferred row survives, a 70-day-old one is deleted.
        int deleted = session.createNativeQuery("DELETE FROM Events WHERE Id IN (SELECT "
            + "e.Id FROM Events e WHERE e.Added <= :cutoff AND (e.Added <= :hardCutoff OR NOT EXISTS "
            + "(SELECT 1 FROM " + TABLE_EVENT_DIGEST_STATES + " d WHERE d.EventId = e.Id AND (d.DeliveryState = :deferred OR d.JobExecutionStepId IS NOT NULL)))"
            + " ORDER BY e.Added LIMIT " + RETENTION_BATCH_SIZE + ")")
                .addSynchronizedEntityClass(Event.class)
                .addSynchronizedQuerySpace(TABLE_EVENT_DIGEST_STATES)
                .setParameter("cutoff", cutoffMillis)
                .setParameter("hardCutoff", hardCutoffMillis)
                .setParameter("deferred", EventConstants.DIGEST_STATE.DEFERRED.ordinal())
                .executeUpdate();
        session.flush();
        return deleted;
    }

    public void removeAllWithEvents() {
        Session session = sessionFactory.getCurrentSession();
        // Decided on the JDBC connection; any database not reported as Postgres takes the
        // integrity-toggling branch.
        boolean postgres = session
            .doReturningWork(HibernateUtils::isPostgres);

        if (postgres) {
            // Both tables in a single TRUNCATE.
            evictingUpdate("TRUNCATE TABLE " + TABLE_EVENT_DIGEST_STATES + ", Events");
        } else {
            // Truncate Events with referential integrity switched off, then remove the digest
            // rows left without an event.
            evictingUpdate("ALTER TABLE Events SET REFERENTIAL_INTEGRITY FALSE");
            // The finally block turns integrity checks back on even when the truncate throws.
            try {
                evictingUpdate("TRUNCATE TABLE Events");
            } finally {
                restoreReferentialIntegrity();
            }
            evictingUpdate("DELETE FROM " + TABLE_EVENT_DIGEST_STATES
                    + " WHERE NOT EXISTS (SELECT 1 FROM Events e WHERE e.Id = EventId)");
        }
    }

    // Re-enables referential integrity without checking existing rows, retrying while H2
    // reports a lock timeout.
    private void restoreReferentialIntegrity() {
        // The raw JDBC statement exposes the vendor error code; any code other than the lock
        // timeout is rethrown and ends the loop.
        sessionFactory.getCurrentSession().doWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                while (true) {
                    try {
                        statement.executeUpdate(RESTORE_REFERENTIAL_INTEGRITY);
                        return;
                    } catch (SQLException e) {
                        if (e.getErrorCode() != H2_LOCK_TIMEOUT)
                            throw e;
                    }
                }
            }
        });
    }

    /**
     * With no query space declared, Hibernate treats the statement as touching every table and
     * invalidates all cached regions.
     */
    void evictingUpdate(String sql) {
        sessionFactory.getCurrentSession().createNativeQuery(sql).executeUpdate();
    }

    private NativeQuery<?> nativeQuery(String sql) {
        Session session = sessionFactory.getCurrentSession();
        // Declaring the digest table as the query space keeps cache invalidation and auto-flush
        // limited to that table.
        return session.createNativeQuery(sql).addSynchronizedQuerySpace(EventDigestStateDao.TABLE_EVENT_DIGEST_STATES);
    }


    /**
     * stepId is boxed because JobExecutionStepId is nullable.
     */
    record DeferredRow(long eventId, Long stepId) {}
}
