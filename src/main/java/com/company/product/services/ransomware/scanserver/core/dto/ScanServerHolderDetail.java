package com.company.product.services.ransomware.scanserver.core.dto;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.ToString;

/**
 * The Class ScanServerHolderDetail.
 */

@ToString
public class ScanServerHolderDetail {
    public enum AGENT_STATE {
        NONE,
        INSTALL,
        COMPLETE,
        UNINSTALL,
    }

    /**
     * Starts as null, not NONE, until setAgentState is called.
     */
    private ScanServerHolderDetail.AGENT_STATE agentState;
    private String agentSessionUuid;
    private int maxWorkload;
    private Map<String, ScanServerSessionDetail> sessionDetailMap;
    
    /**
     * Zero until setLastReleasedTime is called.
     */
    private long lastReleasedTime;
    private boolean closeOnRelease;
    private boolean releaseVerifying;
    
    /**
     * Reentrant, because locked methods call other locked methods on the same thread. For example,
     * getTotalRemainingSavepointIds calls getTotalScannedSavepointIds, which locks again. A
     * non-reentrant lock would block that thread on itself. Setters take both this monitor and the
     * lock, while getters take only the lock, so the lock alone orders reads against writes.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Sets the agent state.
     *
     * @param agentState
     *            the agent state
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setAgentState(ScanServerHolderDetail.AGENT_STATE agentState) {
        lock.lock();
        try {
            this.agentState = agentState;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public  ScanServerHolderDetail.AGENT_STATE getAgentState() {
        lock.lock();
        try {
            return agentState;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Sets the agent session uuid.
     *
     * @param agentSessionUuid
     *            the agent session uuid
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setAgentSessionUuid(String agentSessionUuid) {
        lock.lock();
        try {
            this.agentSessionUuid = agentSessionUuid;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public String getAgentSessionUuid() {
        lock.lock();
        try {
            return agentSessionUuid;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the max workload.
     *
     * @param maxWorkload
     *            the max workload
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setMaxWorkload(int maxWorkload) {
        lock.lock();
        try {
            this.maxWorkload = maxWorkload;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public int getMaxWorkload() {
        lock.lock();
        try {
            return maxWorkload;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the session detail map.
     *
     * @param sessionDetailMap
     *            the session detail map
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setSessionDetailMap(Map<String, ScanServerSessionDetail> sessionDetailMap) {
        lock.lock();
        try {
            this.sessionDetailMap = sessionDetailMap;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public Map<String, ScanServerSessionDetail> getSessionDetailMap() {
        lock.lock();
        try {
            // Returns the stored map itself, so changes made through it by callers happen outside
            // the lock.
            return sessionDetailMap;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the total scanning savepoint count.
     *
     * @return the total scanning savepoint count
     */
    public int getTotalScanningSavepointCount() {
        lock.lock();
        try {
            // The map must be set before this call; a null map throws NullPointerException here.
            if (this.sessionDetailMap.isEmpty()) {
                return 0;
            }

            // Every session's scanningSavepoints must be non-null. For example, two sessions
            // scanning 2 and 3 savepoints give 5.
            return this.sessionDetailMap.values().stream().mapToInt(x -> x.getScanningSavepoints().size()).sum();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the total remaining savepoint ids.
     *
     * @return the total remaining savepoint ids
     */
    public List<Long> getTotalRemainingSavepointIds() {
        lock.lock();
        try {
            if (this.sessionDetailMap.isEmpty()) {
                return Collections.emptyList();
            }
    
            // Scanned ids are gathered once before filtering. Each original id is then checked
            // with a linear contains, so the cost grows as originals times scanned. For example,
            // originals [1, 2, 3] and scanned [2] give [1, 3]; a repeated unscanned original stays
            // repeated.
            List<Long> scannedSavepointIds = getTotalScannedSavepointIds();
            return getTotalOriginalSavepointIds().stream().filter(id -> !scannedSavepointIds.contains(id)).collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the last released time.
     *
     * @param lastReleasedTime
     *            the last released time
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setLastReleasedTime(long lastReleasedTime) {
        lock.lock();
        try {
            this.lastReleasedTime = lastReleasedTime;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public long getLastReleasedTime() {
        lock.lock();
        try {
            return lastReleasedTime;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the close on release.
     *
     * @param closeOnRelease
     *            the close on release
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setCloseOnRelease(boolean closeOnRelease) {
        lock.lock();
        try {
            this.closeOnRelease = closeOnRelease;
            return this;
        } finally {
            lock.unlock();
        }
    }

    public boolean isCloseOnRelease() {
        lock.lock();
        try {
            return closeOnRelease;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Sets the release verifying.
     *
     * @param releaseVerifying
     *            the release verifying
     * @return this holder detail
     */
    public synchronized ScanServerHolderDetail setReleaseVerifying(boolean releaseVerifying) {
        lock.lock();
        try {
            this.releaseVerifying = releaseVerifying;
            return this;
        } finally {
            lock.unlock();
        }
    }
    
    public boolean isReleaseVerifying() {
        lock.lock();
        try {
            return releaseVerifying;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the available workload.
     *
     * @return the available workload
     */
    public int getAvailableWorkload() {
        lock.lock();
        try {
            // Counts original ids not yet scanned across all sessions, duplicates included. For
            // example, maxWorkload 10 with 4 originals, 1 of them scanned, gives 7. The result goes
            // negative once the remaining count exceeds maxWorkload.
            return this.maxWorkload - getTotalRemainingSavepointIds().size();
        } finally {
            lock.unlock();
        }
    }
    

    /**
     * Gets the total original savepoint ids.
     *
     * @return the total original savepoint ids
     */
    private List<Long> getTotalOriginalSavepointIds() {
        lock.lock();
        try {
            if (this.sessionDetailMap.isEmpty()) {
                return Collections.emptyList();
            }

            // Every session's originalSavepoints must be non-null; ids from all sessions are
            // concatenated without removing duplicates.
            return this.sessionDetailMap.values().stream().flatMap(x -> x.getOriginalSavepoints().stream()).map(Savepoint::getId)
                    .collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Gets the total scanned savepoint ids.
     *
     * @return the total scanned savepoint ids
     */
    private List<Long> getTotalScannedSavepointIds() {
        lock.lock();
        try {
            if (this.sessionDetailMap.isEmpty()) {
                return Collections.emptyList();
            }
    
            // Every session's scannedSavepoints must be non-null; duplicates across sessions are
            // kept.
            return this.sessionDetailMap.values().stream().flatMap(x -> x.getScannedSavepoints().stream())
                    .map(Savepoint::getId).collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }
}
