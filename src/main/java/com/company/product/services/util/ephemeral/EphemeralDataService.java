package com.company.product.services.util.ephemeral;

import com.company.product.services.core.annotations.N;

import java.util.List;

import org.apache.commons.collections4.Closure;

/**
 * Keeps short-lived objects in memory, per tenant, by source and uuid. Entries expire ttl minutes
 * (1 to 10) after they were stored or last prolonged.
 */
public interface EphemeralDataService {

    <T> T store(String source, String uuid, T object);

    <T> T store(String source, String uuid, T object, Closure<T> afterRemoveClosure);

    <T> T store(String source, String uuid, T object, int ttl, @N Closure afterRemoveClosure);

    <T> T store(String source, String uuid, T object, int ttl, @N EphemeralCallback callback);

    boolean prolong(String source, String uuid);

    <T> T getAndProlong(String source, String uuid);

    <T> T get(String source, String uuid);

    <T> List<T> getAll(String source);

    <T> List<T> getAllForUser(String source, Long userId);

    /**
     * Removes the entry without calling its callback and returns its object.
     */
    <T> T reclaim(String source, String uuid);

    void removeAll(String source);
}
