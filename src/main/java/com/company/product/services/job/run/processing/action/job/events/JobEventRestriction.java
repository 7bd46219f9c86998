/*
 * Limits, for each notification id, how many distinct source vids may trigger an event, and
 * collects every vid seen so callers can report them together. Limits are registered once per id,
 * and later calls to limitReached and getCollectedSourceVids use the same concurrent map and sets.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;

public class JobEventRestriction {

    private final ConcurrentMap<NotificationService.ID, Restriction> restrictions;

    public JobEventRestriction() {
        this.restrictions = new ConcurrentHashMap<>();
    }

    public void registerLimit(NotificationService.ID id, int limit, boolean suppress) {
        // A second registration for the same id throws instead of replacing the first limit.
        if (restrictions.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate restriction limit! EventId: " + id);
        }
        restrictions.computeIfAbsent(id, key -> new Restriction(limit, suppress));
    }

    /**
     * Every call records the vid, even after the limit is passed. With limit 2, vids a, b, c, a
     * return false, false, true, true: the set holds three distinct vids after c. An unregistered
     * id never limits.
     */
    public boolean limitReached(NotificationService.ID id, String sourceVid) {
        Restriction restriction = restrictions.get(id);

        if (Objects.nonNull(restriction)) {
            restriction.getSourceVids().add(sourceVid);
            // A suppressed restriction reports the limit as reached on every call, whatever the
            // count.
            return restriction.isSuppressed() || restriction.getSourceVids().size() > restriction.getLimit();
        }

        return false;
    }

    public Set<String> getCollectedSourceVids(NotificationService.ID id) {
        Restriction restriction = restrictions.get(id);

        // Returns a read-only view of the live set, so vids added later show in it; an
        // unregistered id gives an empty set.
        return restriction == null ? Collections.emptySet() : Collections.unmodifiableSet(restriction.getSourceVids());
    }

    @Getter
    public static class Restriction {

        private final int limit;
        private final boolean suppressed;
        private final Set<String> sourceVids;

        public Restriction(int limit, boolean suppress) {
            this.limit = limit;
            this.suppressed = suppress;
            // A concurrent key set lets several threads add vids at the same time, and repeated
            // vids are stored once.
            this.sourceVids = ConcurrentHashMap.newKeySet();
        }
    }
}
