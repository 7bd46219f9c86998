/*
 * Keeps per-tenant, in-memory state about scan servers as a map from scan server id to a holder
 * detail, which carries the agent session, the agent state and per-session scanning details. The
 * update methods here change that state inside synchronized blocks on the static LOCK, while plain
 * reads such as getScanServerHolderDetail go straight to the concurrent map. A separate monitor
 * with a change counter lets threads wait for holder changes: finished scans and holder removals
 * bump the counter and wake waiters, and awaitWorkloadChange returns once the counter moves or its
 * timeout passes. A set of closing agent session ids and a shutdown flag are also exposed to other
 * components.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerSessionDetail;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component("ScanServerHolderRegistry")
public class ScanServerHolderRegistry {
    /**
     * Coordinates in-memory scan-server reservation and agent-session handoff.
     *
     * <p>Callers that touch holder state directly must synchronize on {@link #LOCK}.</p>
     */
    public static final Object LOCK = new Object();
    /**
     * Container kept once per tenant; the map is concurrent so that unlocked readers can iterate
     * it while locked writers change it.
     */
    private static class ScanServerHolder {
        private final Map<Long, ScanServerHolderDetail> scanServerRunningMap = new ConcurrentHashMap<>(100);
    }
    /**
     * Not tenant-local, so all tenants share one set, and getClosingAgentSessions hands out this
     * live set for callers to modify.
     */
    private final Set<String> closingAgentSessions = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a markShuttingDown call on one thread is seen by isShuttingDown on others
     * without locking; nothing here resets it to false.
     */
    private volatile boolean shuttingDown;

    /**
     * Condition-like monitor for tenant holder state changes. Waiters recheck with a bounded timeout so a missed
     * signal is self-healing.
     */
    private final Object workloadMonitor = new Object();
    /**
     * Guarded by workloadMonitor and only ever incremented, so waiters compare it with an earlier
     * snapshot rather than with any fixed value.
     */
    private long workloadChanges;
    /**
     * initialValue supplies a new, empty holder, so a tenant with no recorded scan servers starts
     * with an empty map instead of null.
     */
    private final TenantLocal<ScanServerHolder> loads = new TenantLocal<ScanServerHolder>() {
        @Override
        protected ScanServerHolder initialValue() {
            return new ScanServerHolder();
        }
    };

    /**
     * Returns the current tenant's live map, not a copy, so changes made through it are seen by
     * every other method here.
     */
    Map<Long, ScanServerHolderDetail> getScanServerRunningMap() {
        return loads.get().scanServerRunningMap;
    }

    public ScanServerHolderDetail getScanServerHolderDetail(Long scanServerId) {
        return getScanServerRunningMap().get(scanServerId);
    }

    public ScanServerSessionDetail getScanServerSessionDetail(Long scanServerId, String sessionUuid) {
        ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
        // Null both when no holder exists for the server and when the holder has no session with
        // that uuid.
        return holderDetail == null ? null : holderDetail.getSessionDetailMap().get(sessionUuid);
    }

    public void onSessionStartScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
        synchronized (LOCK) {
            ScanServerSessionDetail sessionDetail = getScanServerSessionDetail(scanServerId, sessionUuid);
            if (sessionDetail != null) {
                sessionDetail.startScanning(savepoint);
            }
        }
    }

    public void onSessionCompleteScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
        synchronized (LOCK) {
            ScanServerSessionDetail sessionDetail = getScanServerSessionDetail(scanServerId, sessionUuid);
            if (sessionDetail != null) {
                sessionDetail.completeScanning(savepoint);
            }
        }
        // Signals outside LOCK and even when no matching session was found, which can only cause
        // an extra wakeup, never a missed one.
        signalWorkloadChanged();
    }

    public void updateScanServerHolderDetail(Long scanServerId, String agentSessionUuid,
                                             ScanServerHolderDetail.AGENT_STATE agentState) {
        synchronized (LOCK) {
            // Null ids and the default scan server are never tracked in the holder map, so updates
            // for them are ignored.
            if (scanServerId == null || AbstractScanServerOperation.isDefaultScanServer(scanServerId)) {
                return;
            }
            ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
            if (holderDetail != null) {
                if (agentSessionUuid != null) {
                    holderDetail.setAgentSessionUuid(agentSessionUuid);
                }
                if (agentState != null) {
                    holderDetail.setAgentState(agentState);
                }
                // Runs after the new values are applied: a holder whose state has become NONE is
                // dropped from the map, which also wakes workload waiters.
                if (holderDetail.getAgentState().equals(ScanServerHolderDetail.AGENT_STATE.NONE)) {
                    removeScanServerHolderDetail(scanServerId);
                }
            }
        }
    }

    /**
     * Removes the holder for {@code scanServerId} and wakes workload waiters. Callers must already hold {@link #LOCK}.
     */
    void removeScanServerHolderDetail(Long scanServerId) {
        // Removing an id that is not present still bumps the change counter.
        getScanServerRunningMap().remove(scanServerId);
        signalWorkloadChanged();
    }

    /** Snapshot of the holder change counter for {@link #awaitWorkloadChange(long, long)}. */
    public long getWorkloadChangeCount() {
        synchronized (workloadMonitor) {
            return workloadChanges;
        }
    }

    public void signalWorkloadChanged() {
        synchronized (workloadMonitor) {
            // The counter is bumped before notifyAll, so a woken waiter sees it differ from its
            // snapshot and leaves its loop.
            workloadChanges++;
            workloadMonitor.notifyAll();
        }
    }

    /**
     * Returns as soon as the workload changed since {@code seenChanges}, or after {@code timeoutMs}. Never signals a
     * change on its own. Wakeup spuriousness is tolerated: callers always recheck their condition before waiting again.
     */
    public void awaitWorkloadChange(long seenChanges, long timeoutMs) throws InterruptedException {
        // Example: timeoutMs 5000 at time T gives deadline T+5000; a wakeup at T+1200 with no
        // change leaves 3800 ms for the next wait.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (workloadMonitor) {
            // The remaining > 0 test matters because wait(0) would block without limit; a
            // timeoutMs of 0 or less returns at once without waiting.
            for (long remaining = timeoutMs; workloadChanges == seenChanges && remaining > 0; remaining = deadline - System.currentTimeMillis()) {
                workloadMonitor.wait(remaining);
            }
        }
    }

    public String getExistingAgentSessionUuidByScanServerId(Long scanServerId) {
        ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
        if (holderDetail == null) {
            return null;
        }
        return holderDetail.getAgentSessionUuid();
    }
    /**
     * Reads without LOCK, concatenating each holder's remaining savepoint ids in map order; an id
     * listed by two holders appears twice, and no holders gives an empty list.
     */
    public List<Long> getSavepointIdsInScanningQueue() {
        List<Long> savepointIds = new ArrayList<>();
        Map<Long, ScanServerHolderDetail> maps = getScanServerRunningMap();
        for (ScanServerHolderDetail object : maps.values()) {
            savepointIds.addAll(object.getTotalRemainingSavepointIds());
        }
        return savepointIds;
    }

    public Set<String> getClosingAgentSessions() {
        return closingAgentSessions;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void markShuttingDown() {
        this.shuttingDown = true;
    }
}
