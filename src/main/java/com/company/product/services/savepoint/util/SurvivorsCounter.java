package com.company.product.services.savepoint.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The savepoints (by creation time) that survive a retention pass, with the policies that kept
 * them. A savepoint kept by several policies survives once.
 */
public class SurvivorsCounter {

    private final Map<RetentionPolicy, List<DateTime>> byPolicy = new EnumMap<>(RetentionPolicy.class);

    public void add(RetentionPolicy policy, DateTime savepointCreated) {
        byPolicy.computeIfAbsent(policy, key -> new ArrayList<>()).add(savepointCreated);
    }

    public void addAll(RetentionPolicy policy, List<DateTime> savepointsCreated) {
        byPolicy.computeIfAbsent(policy, key -> new ArrayList<>()).addAll(savepointsCreated);
    }

    /**
     * Every surviving savepoint once, in the order they were added.
     */
    public Set<DateTime> unique() {
        Set<DateTime> result = new LinkedHashSet<>();
        byPolicy.values().forEach(result::addAll);
        return result;
    }
}
