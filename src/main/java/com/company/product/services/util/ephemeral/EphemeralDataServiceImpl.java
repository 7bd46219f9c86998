/*
 * Keeps short-lived objects in memory for each tenant, grouped first by a source key and then by a
 * uuid, each with an expiry a few minutes ahead. Callers store, read, extend, reclaim or drop
 * entries, and every access locks the shared tenant-local storage field. After the master tenant
 * is enabled, a task runs each minute and walks every tenant's storage. It evicts entries whose
 * expiry has passed unless their callback asks to keep them, then queues each callback's
 * after-remove hook. Disabling or removing a tenant clears all of its entries and runs those hooks
 * at once.
 */
package com.company.product.services.util.ephemeral;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.ephemeral.model.EphemeralObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.Closure;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EphemeralDataServiceImpl implements EphemeralDataService, TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private RunAsService runAsService;

    /**
     * Holds one two-level map per tenant: source to uuid to entry. The outer map is a
     * ConcurrentHashMap, but the inner maps are plain HashMaps, so every read and write of them is
     * done inside synchronized (storage).
     */
    private final TenantLocal<Map<String, Map<String, EphemeralObject>>> storage = new TenantLocal<Map<String, Map<String, EphemeralObject>>>() {
        @Override
        protected Map<String, Map<String, EphemeralObject>> initialValue() {
            return new ConcurrentHashMap<>(25);
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant queues the sweep, because killExpired visits every tenant itself,
        // so one periodic task covers them all.
        if (request.isMasterTenant()) {
            String name = Lang.get("service.ephemeral.task.name");
            taskExecutorService.queueUnique(
                    name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) factory -> killExpired()
            );
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Runs as the tenant being disabled so that storage.get() resolves to that tenant's map; a
        // null source means every source is wiped.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                removeAllTenantData(null);
                return null;
            }
        }.runAs(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                removeAllTenantData(null);
                return null;
            }
        }.runAsNoException(request.getTid());
    }

    /**
     * Collects the removed entries while holding the lock, then runs their after-remove callbacks
     * once the lock is released, each under the account that stored the entry. Unlike the periodic
     * sweep, shouldProlong is not asked here and the callbacks run at once rather than as queued
     * tasks.
     */
    private void removeAllTenantData(final @N String source) {
        List<EphemeralObject> removedList;
        synchronized (storage) {
            removedList = new ArrayList<>();
            if (source != null) {
                final Map<String, EphemeralObject> targetMap = storage.get().get(source);
                if (targetMap != null) {
                    removedList.addAll(targetMap.values());
                    storage.get().remove(source);
                }
            } else {
                for (Map<String, EphemeralObject> map : storage.get().values()) {
                    removedList.addAll(map.values());
                }
                // Drops the tenant's whole outer map rather than emptying each source map.
                storage.remove();
            }
        }
        for (EphemeralObject eo : removedList) {
            if (eo.getCallback() != null) {
                runAsService.runAsNoException(() -> eo.getCallback().onAfterRemove(eo.getObject()), eo.getAccountInfo());
            }
        }
    }

    @Override
    public <T> T store(final String source, final String uuid, final T object) {
        // Defaults to a one-minute lifetime with no callback.
        return doStore(source, uuid, object, 1, null);
    }

    @Override
    public <T> T store(final String source, final String uuid, final T object, final Closure<T> afterRemoveClosure) {
        // The wrapped closure only receives after-remove events; it never asks to prolong.
        return doStore(source, uuid, object, 1, wrapClosure(afterRemoveClosure));
    }

    @Override
    public <T> T store(final String source, final String uuid, final T object, final int ttl, final @N Closure afterRemoveClosure) {
        return doStore(source, uuid, object, ttl, afterRemoveClosure == null ? null : wrapClosure(afterRemoveClosure));
    }

    @Override
    public <T> T store(final String source, final String uuid, final T object, final int ttl, final @N EphemeralCallback callback) {
        return doStore(source, uuid, object, ttl, callback);
    }

    /**
     * The ttl is clamped before use: 0 or -3 become 1, 15 becomes 10, and 5 stays 5.
     */
    private <T> T doStore(final String source, final String uuid, final T object, final int ttl,
                          final @N EphemeralCallback callback) {
        // ttl in minutes, kept within 1..10
        int tlv = ttl > 10 ? 10 : ttl <= 0 ? 1 : ttl;
        synchronized (storage) {
            Map<String, EphemeralObject> targetMap = storage.get().computeIfAbsent(source, k -> new HashMap<>(5));
            // Storing under a uuid that already exists reuses the entry and overwrites all of its
            // fields, so the expiry restarts and any earlier callback is replaced, even by null.
            // The account is captured from the current caller and later decides whose context
            // callbacks run in and how getAllForUser filters.
            EphemeralObject eo = targetMap.computeIfAbsent(uuid, k -> new EphemeralObject());
            eo
                    .setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(tlv))
                    .setTtl(tlv)
                    .setObject(object)
                    .setAccountInfo(BasicAccountInfo.create())
                    .setCallback(callback);
        }
        return object;
    }

    @Override
    public boolean prolong(final String source, final String uuid) {
        // Reports whether getAndProlong returned a non-null object, which also requires the source
        // and uuid to exist.
        return Objects.nonNull(getAndProlong(source, uuid));
    }

    @Override
    public <T> T getAndProlong(String source, String uuid) {
        synchronized (storage) {
            final Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) {
                return null;
            }
            EphemeralObject eo = targetMap.get(uuid);
            if (eo == null) {
                return null;
            }
            // The new expiry counts from now, not from the old expiry: with a ttl of 3, a call at
            // 10:00 sets 10:03, whatever the earlier value was.
            eo.setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(eo.getTtl()));
            return (T) eo.getObject();
        }
    }

    @Override
    public <T> T get(final String source, final String uuid) {
        // A plain read that leaves the expiry untouched.
        if (uuid == null) {
            return null;
        }
        synchronized (storage) {
            Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) {
                return null;
            }
            EphemeralObject eo = targetMap.get(uuid);
            return eo != null ? (T) eo.getObject() : null;
        }
    }

    @Override
    public <T> List<T> getAll(String source) {
        return getAllInternal(source, null);
    }

    @Override
    public <T> List<T> getAllForUser(String source, Long userId) {
        return getAllInternal(source, userId);
    }

    /**
     * Returns a new list in the inner HashMap's iteration order. A null userId returns every entry
     * of the source; otherwise entries whose stored account has a different or null user id are
     * skipped.
     */
    private <T> List<T> getAllInternal(final String source, final @N Long userId) {
        synchronized (storage) {
            final Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) {
                return Collections.emptyList();
            }

            Collection<EphemeralObject> eoList = targetMap.values();
            List<T> items = new ArrayList<>(eoList.size());
            for (EphemeralObject eo : eoList) {
                if (userId != null && !userId.equals(eo.getAccountInfo().getUserId())) {
                    continue;
                }
                items.add((T) eo.getObject());
            }
            return items;
        }
    }

    @Override
    public <T> T reclaim(final String source, final String uuid) {
        if (uuid == null) {
            return null;
        }
        synchronized (storage) {
            final Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) {
                return null;
            }
            // Removes the entry without running its callback, so onAfterRemove never fires for
            // reclaimed objects.
            EphemeralObject eo = targetMap.remove(uuid);
            return eo == null ? null : (T) eo.getObject();
        }
    }

    @Override
    public void removeAll(String source) {
        // Shares the tenant-wipe path, so callbacks for this source run immediately in the calling
        // thread after the lock is released.
        removeAllTenantData(source);
    }

    /**
     * The cut-off time is read once before the sweep, and an entry is removed only when its expiry
     * is strictly before it. The lock is held across all tenants for the whole pass, including the
     * synchronous shouldProlong calls. Emptied source maps are left in place.
     */
    private void killExpired() {
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        synchronized (storage) {
            storage.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final Map<String, Map<String, EphemeralObject>> tenantStorage = storage.get();
                    for (Map<String, EphemeralObject> targetMap : tenantStorage.values()) {
                        Iterator<String> iterator = targetMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            String uuid = iterator.next();
                            EphemeralObject eo = targetMap.get(uuid);
                            if (!eo.getExpires().isBefore(now)) {
                                continue;
                            }

                            if (eo.getCallback() != null) {
                                // A one-element array lets the lambda hand its result back, since
                                // a lambda cannot assign a local variable.
                                boolean[] doNotRemove = new boolean[]{false};
                                runAsService.runAs(() -> {
                                    doNotRemove[0] = eo.getCallback().shouldProlong(eo.getObject());
                                }, eo.getAccountInfo());
                                // A kept entry keeps its past expiry, so shouldProlong is asked
                                // again on every later sweep until it returns false or the entry
                                // is refreshed.
                                if (doNotRemove[0]) {
                                    continue;
                                }
                            }

                            // Removing through the iterator keeps the key-set iteration valid,
                            // which a direct targetMap.remove would not.
                            iterator.remove();
                            alerter.l7info("service.ephemeral.object.killed", uuid);
                            if (eo.getCallback() != null) {
                                // The after-remove hook is queued as a separate task under the
                                // entry's account, so it runs later and outside this lock.
                                taskExecutorService.queue(
                                        Lang.get("service.ephemeral.task.after.remove.name"),
                                        eo.getAccountInfo(),
                                        factory -> eo.getCallback().onAfterRemove(eo.getObject())
                                );
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Adapts a plain Closure to EphemeralCallback: shouldProlong is always false and onAfterRemove
     * passes the object to the closure.
     */
    private EphemeralCallback wrapClosure(final Closure afterRemoveClosure) {
        return new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                return false;
            }

            @Override
            public void onAfterRemove(Object object) {
                afterRemoveClosure.execute(object);
            }
        };
    }

}
