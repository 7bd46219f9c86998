package com.company.product.services.alarmTracking;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Remembers, for each discovery item, the unsupported versions that an alarm was already raised for, so that a
 * refresh raises it once per version.
 */
@Service
public class AlarmTrackingService {

    private final Map<Long, Set<String>> trackedByDiscoveryItem = new ConcurrentHashMap<>();

    /**
     * Tracks the version of an unsupported item found under a discovery item.
     *
     * @return true when that version was not tracked yet, so its alarm is due
     */
    public boolean track(DiscoveryItem di, UnsupportedVersionTrackingAware item) {
        return trackedByDiscoveryItem.computeIfAbsent(di.getId(), id -> ConcurrentHashMap.newKeySet()).add(item.getTrackingKey());
    }

    /**
     * Forgets all that was tracked under a discovery item, as when the item is removed.
     */
    public void removeTracking(DiscoveryItem di) {
        trackedByDiscoveryItem.remove(di.getId());
    }
}
