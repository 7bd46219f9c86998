/*
 * Records which VIDs the infrastructure refresh handled. addRefreshedVidSet merges VIDs and
 * ignores null, wasRefreshed queries them, and markSkipped returns false for a VID that is already
 * marked.
 */
package com.company.product.services.job.run.processing.action.job;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RefreshJobVirtualInfrastructureState {

    private Set<String> refreshedVidSet = new HashSet<>();

    private Set<String> skippedVidSet = ConcurrentHashMap.newKeySet();

    public RefreshJobVirtualInfrastructureState addRefreshedVidSet(Set<String> refreshedVidSet) {
        if (refreshedVidSet != null) {
            this.refreshedVidSet.addAll(refreshedVidSet);
        }
        return this;
    }

    public boolean wasRefreshed(String vid) {
        return refreshedVidSet.contains(vid);
    }

    public boolean markSkipped(String vid) {
        return skippedVidSet.add(vid);
    }
}
