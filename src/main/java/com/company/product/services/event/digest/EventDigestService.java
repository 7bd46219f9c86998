package com.company.product.services.event.digest;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.DeferredAlarmDelivery;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.dto.EventMetadata;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps one digest state row per qualifying alarm event. Pending rows wait for a digest, and
 * deferred rows are parked under a job step until released or dropped. The open-step sets and
 * sweep cursors are static and in memory, so every instance shares them and they start empty after
 * a restart.
 */
@Service("EventDigestService")
public class EventDigestService {

    private static final int DIGEST_ACKNOWLEDGE_BATCH_SIZE = 100; // Event ids per IN-clause update

    // In-memory set of open deferred-digest step ids, keyed by tenant. Consulted by the orphan
    // sweep to leave rows of still-open steps deferred.
    private static final Map<String, Set<Long>> OPEN_DEFERRED_STEPS = new ConcurrentHashMap<>();

    // Deferred rows read per sweep page.
    private static final int DIGEST_SWEEP_PAGE_SIZE = 500;

    // Carry the open window across sweep runs once the backlog outgrows one run's pages, so
    // the sweep advances through the window instead of re-reading the same oldest rows.
    private static final Map<String, long[]> SWEEP_CURSORS = new ConcurrentHashMap<>();

    // Sweep pages per run; each page is its own short transaction. A remaining window is
    // picked up by the next run through SWEEP_CURSORS.
    private static final int DIGEST_SWEEP_PAGES_PER_TICK = 4;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventDigestStateDao eventDigestStateDao;

    @Qualifier("AlerterEvent")
    @Autowired
    private Alerter alerter;

    /**
     * Only ALARM events of WARNING or ERROR severity get a row; every other event returns before
     * any write.
     */
    public void onEventSaved(Event event, EventMetadata metadata, EventJobInfo jobInfo) {
        if (event.getType() != PlatformEventConstants.TYPE.ALARM)
            return;
        if (event.getSeverity() != PlatformEventConstants.SEVERITY.WARNING && event.getSeverity() != PlatformEventConstants.SEVERITY.ERROR)
            return;
        // STALE skips the row, ACTIVE parks it as deferred for its step; anything else,
        // including no token at all, gets a plain pending row.
        DeferredAlarmDelivery.Token token = deferredDigestToken(metadata, jobInfo);
        // A missing token counts as CLOSED, so it falls through to the plain pending row.
        DeferredAlarmDelivery.STATE tokenState = token == null ? DeferredAlarmDelivery.STATE.CLOSED : token.classify();
        switch (tokenState) {
        case STALE:
            return;
        case ACTIVE:
            eventDigestStateDao.openDeferred(event.getId(), token.getHandle().getStepId());
            // The token can turn stale between this insert and the commit; the hook deletes the
            // row again in that case.
            dropIfSupersededOnCommit(token, event.getId());
            return;
        case CLOSED:
        default:
            eventDigestStateDao.open(event.getId());
            return;
        }
    }

    // After the commit, deletes the just-written deferred row again if the token has
    // become stale in the meantime.
    private void dropIfSupersededOnCommit(DeferredAlarmDelivery.Token token, long eventId) {
        // Without active synchronization the deferred row is kept even if the token later turns
        // stale.
        if (!TransactionSynchronizationManager.isSynchronizationActive())
            return; // No transaction to hook into
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                // afterCommit runs once the surrounding transaction has committed, so a failure
                // here cannot undo it; it is only reported through the alerter.
                if (token.classify() != DeferredAlarmDelivery.STATE.STALE)
                    return;
                try {
                    gr.writeInNew(() -> eventDigestStateDao.deleteRows(Collections.singletonList(eventId)));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    // The job's deferred-delivery token, only for non-unique metadata with job info and a
    // handle that defers delivery; null otherwise.
    private static DeferredAlarmDelivery.Token deferredDigestToken(EventMetadata metadata, EventJobInfo jobInfo) {
        // Unique metadata never takes the deferred path.
        if (metadata == null || metadata.isUnique() || jobInfo == null)
            return null;
        DeferredAlarmDelivery.Token token = jobInfo.getDeferredAlarmDelivery();
        return token != null && token.getHandle().isDeferDelivery() ? token : null;
    }

    // Tracks open deferred-digest steps per tenant for the orphan sweep.
    public void registerDeferredDigest(DeferredAlarmDelivery handle) {
        // tenantKey maps a null tenant id to "", the same key the sweep looks up. The per-tenant
        // sets are concurrent, so register, unregister and the sweep may run on different threads.
        OPEN_DEFERRED_STEPS.computeIfAbsent(tenantKey(handle.getTenantId()), key -> ConcurrentHashMap.newKeySet())
                .add(handle.getStepId());
    }

    /**
     * An unknown tenant or step is a no-op, and an emptied set stays in the map.
     */
    public void unregisterDeferredDigest(DeferredAlarmDelivery handle) {
        Set<Long> openSteps = OPEN_DEFERRED_STEPS.get(tenantKey(handle.getTenantId()));
        if (openSteps != null)
            openSteps.remove(handle.getStepId());
    }

    /**
     * Only the step's rows still in DEFERRED are deleted; rows already released to pending stay.
     */
    public void supersedeDeferredDigest(long stepId) throws EventServiceException {
        try {
            gr.writeInNew(() -> eventDigestStateDao.dropDeferred(stepId));
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public void releaseDeferredDigest(long stepId) throws EventServiceException {
        try {
            gr.writeInNew(() -> eventDigestStateDao.releaseDeferred(stepId));
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    // Releases deferred rows whose step is not open, paging through the window of deferred
    // event ids and carrying the window across runs.
    public void releaseOrphanedDeferredDigest() throws EventServiceException {
        String tenantKey = tenantKey(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
        try {
            // Cursor layout is {after, upper}: event ids greater than after and up to upper form
            // the window.
            long[] cursor = SWEEP_CURSORS.get(tenantKey);
            if (cursor == null) {
                // Fresh window up to the highest deferred event id; none means nothing to do.
                AtomicReference<Long> maxEventId = new AtomicReference<>();
                gr.writeInNew(() -> maxEventId.set(eventDigestStateDao.maxDeferredEventId()));
                if (maxEventId.get() == null)
                    return;
                // The upper bound is fixed for the whole window, e.g. a max of 1200 gives (0,
                // 1200]. Rows deferred later with higher ids wait for the next fresh window.
                cursor = new long[] {0L, maxEventId.get().longValue()};
            }
            for (int page = 0; page < DIGEST_SWEEP_PAGES_PER_TICK; ++page) {
                long after = cursor[0];
                long upper = cursor[1];
                AtomicReference<List<EventDigestStateDao.DeferredRow>> rows = new AtomicReference<>();
                gr.writeInNew(() -> rows.set(eventDigestStateDao.findDeferred(after, upper, DIGEST_SWEEP_PAGE_SIZE)));
                // The read and the releases are separate writeInNew calls, so rows may change in
                // between; releaseDeferredEvents only touches rows still deferred.
                releaseClosedRows(rows.get(), tenantKey);
                List<EventDigestStateDao.DeferredRow> read = rows.get();
                long last = read.isEmpty() ? upper : read.get(read.size() - 1).eventId();
                // A short page means the window holds no more rows. With 500 per page and 4 pages
                // per run, a backlog of 1300 ends on the third page (500, 500, 300); a backlog of
                // 2600 stops after 2000 and resumes next run.
                if (read.size() < DIGEST_SWEEP_PAGE_SIZE || last >= upper) {
                    SWEEP_CURSORS.remove(tenantKey);
                    return; // Window drained
                }
                // Ids come back ascending and above after, so no row is read twice within a
                // window.
                cursor = new long[] {last, upper};
                // The cursor is stored after each full page, so a failure later in the run resumes
                // from the last finished page.
                SWEEP_CURSORS.put(tenantKey, cursor);
            }
            // Page budget used, window remains: the stored cursor resumes it next run.
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    // Releases rows without a step or whose step is not open, in batches that each run in
    // their own write transaction.
    private void releaseClosedRows(List<EventDigestStateDao.DeferredRow> rows, String tenantKey) throws Exception {
        List<Long> eventIds = new ArrayList<>();
        for (EventDigestStateDao.DeferredRow row : rows) {
            // Rows with no step id are always released.
            boolean open = row.stepId() != null && isDeferredDigestOpen(tenantKey, row.stepId());
            if (!open)
                eventIds.add(row.eventId());
        }
        // Batches of 100 ids, e.g. 250 ids give 100, 100 and 50. Each batch is its own writeInNew
        // call, so a failure leaves earlier batches released.
        for (int i = 0; i < eventIds.size(); i += DIGEST_ACKNOWLEDGE_BATCH_SIZE) {
            List<Long> chunk = eventIds.subList(i, Math.min(i + DIGEST_ACKNOWLEDGE_BATCH_SIZE, eventIds.size()));
            gr.writeInNew(() -> eventDigestStateDao.releaseDeferredEvents(chunk));
        }
    }

    private static boolean isDeferredDigestOpen(String tenantKey, long stepId) {
        Set<Long> openSteps = OPEN_DEFERRED_STEPS.get(tenantKey);
        return openSteps != null && openSteps.contains(stepId);
    }

    private static String tenantKey(String tenantId) {
        return tenantId == null ? "" : tenantId;
    }

    /**
     * Removes only rows still pending, in batches of 100; deferred rows stay. A null or empty list
     * writes nothing, and a failing batch leaves earlier batches acknowledged.
     */
    public void markDigestDelivered(List<Long> eventIds) throws EventServiceException {
        if (eventIds == null || eventIds.isEmpty())
            return;
        try {
            for (int i = 0; i < eventIds.size(); i += DIGEST_ACKNOWLEDGE_BATCH_SIZE) {
                List<Long> chunk = eventIds.subList(i, Math.min(i + DIGEST_ACKNOWLEDGE_BATCH_SIZE, eventIds.size()));
                gr.writeInNew(() -> eventDigestStateDao.acknowledge(chunk));
            }
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public int removeEventsOlderThan(DateTime killAllBefore) throws EventServiceException {
        // Example: now is day 30 and the cutoff is day 23, so retention is 7 days and the hard
        // cutoff is day 16. A cutoff in the future clamps retention to 0, which makes both cutoffs
        // equal.
        long cutoff = killAllBefore.getMillis();
        long retention = Math.max(0, System.currentTimeMillis() - cutoff); // Hard cutoff lies one more retention period back
        long hardCutoff = cutoff - retention;
        try {
            int total = 0;
            int[] removed = new int[1];
            do {
                // An exception leaves earlier batches deleted and discards the running total.
                gr.writeInNew(() -> removed[0] = eventDigestStateDao.removeEventsOlderThan(cutoff, hardCutoff));
                total += removed[0];
            } while (removed[0] >= EventDigestStateDao.RETENTION_BATCH_SIZE); // Fewer than a full batch means nothing is left
            return total;
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Deletes rows in any state, with no batching and no writeInNew call.
     */
    public void forgetDismissed(List<Long> eventIds) {
        eventDigestStateDao.deleteRows(eventIds);
    }

    public void removeAllEvents() throws EventServiceException {
        try {
            gr.write(() -> eventDigestStateDao.removeAllWithEvents());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

}
