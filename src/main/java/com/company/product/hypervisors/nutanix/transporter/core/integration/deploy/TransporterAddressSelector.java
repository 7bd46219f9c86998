/*
 * Picks an address for a transporter from addresses offered over repeated calls and remembers
 * which ones were tried, failed or ruled out. Accepted addresses live in known. pending holds
 * those not yet tried, unreachable holds those that failed a probe or were deferred, and rejected
 * holds those excluded for good, which offer never lets back in. selectReachable probes pending
 * addresses first, preferring routable unicast ones, and falls back to earlier failures only once
 * pending is used up, all within a per-call nanoTime deadline. With probing off it returns an
 * address without any network check.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import com.company.product.utils.NetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class TransporterAddressSelector {
    static final int PROBE_TIMEOUT_MS = 2000;
    private final ReachabilityProbe probe;
    private final boolean probeEnabled;
    /**
     * Every trimmed address accepted so far and not rejected, in first-offered order; it bounds
     * how many probes one selectReachable call makes.
     */
    private final LinkedHashSet<String> known = new LinkedHashSet<>();
    private final LinkedHashSet<String> pending = new LinkedHashSet<>();
    private final LinkedHashSet<String> unreachable = new LinkedHashSet<>();
    private final LinkedHashSet<String> rejected = new LinkedHashSet<>();
    /**
     * Result of the last probe of each address; entries are kept even after reject.
     */
    private final Map<String, Boolean> outcomes = new LinkedHashMap();

    interface ReachabilityProbe {
        boolean isReachable(String address, int port, int timeoutMs);
    }

    TransporterAddressSelector(ReachabilityProbe probe, boolean probeEnabled) {
        this.probe = probe;
        this.probeEnabled = probeEnabled;
    }

    TransporterAddressSelector(boolean probeEnabled) {
        this(NetUtils::isTcpPortOpen, probeEnabled);
    }

    /**
     * Returns null when nothing is known, when the deadline leaves no probe time, or when every
     * remaining address fails.
     */
    String selectReachable(Collection<String> candidates, int port, long deadlineNano) {
        offer(candidates);
        if (this.known.isEmpty()) {
            return null;
        }
        if (!this.probeEnabled) {
            // Prefers the first of this call's candidates, compared as passed, that is still
            // known; otherwise it returns the oldest known address.
            for (String candidate : candidates == null ? Collections.<String>emptyList() : candidates) {
                if (this.known.contains(candidate)) {
                    return candidate;
                }
            }
            return this.known.iterator().next();
        }
        Set<String> attempted = new java.util.LinkedHashSet<>();
        // Each known address is probed at most once per call, because takeNextCandidate skips
        // attempted ones.
        while (attempted.size() < this.known.size()) {
            int timeoutMs = remainingProbeTimeoutMs(deadlineNano);
            if (timeoutMs <= 0) {
                return null;
            }
            String candidate = takeNextCandidate(attempted);
            if (candidate == null) {
                return null;
            }
            attempted.add(candidate);
            boolean reachable = this.probe.isReachable(candidate, port, timeoutMs);
            this.outcomes.put(candidate, Boolean.valueOf(reachable));
            if (reachable) {
                // The returned address has already left pending, so it is now in neither working
                // set and later calls skip it unless defer puts it back.
                this.unreachable.remove(candidate);
                return candidate;
            }
            this.unreachable.add(candidate);
        }
        return null;
    }

    private static int remainingProbeTimeoutMs(long deadlineNano) {
        // Truncates to whole milliseconds, so 750400000 ns left gives 750 ms, which is then capped
        // at 2000.
        long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNano - System.nanoTime());
        return (int) Math.min(PROBE_TIMEOUT_MS, remainingMs);
    }

    /**
     * Permanent: the address leaves every working set and offer will ignore it from then on. The
     * address is not trimmed here.
     */
    void reject(String address) {
        if (address == null) {
            return;
        }
        this.rejected.add(address);
        this.known.remove(address);
        this.pending.remove(address);
        this.unreachable.remove(address);
    }

    /**
     * Ignores unknown addresses. Moving the address to unreachable means it is tried again only
     * after pending runs out.
     */
    void defer(String address) {
        if (address == null || !this.known.contains(address)) {
            return;
        }
        this.pending.remove(address);
        this.unreachable.add(address);
    }

    void rejectAll(Collection<String> addresses) {
        if (addresses == null) {
            return;
        }
        for (String address : addresses) {
            reject(address);
        }
    }

    Collection<String> getRejected() {
        return new ArrayList(this.rejected);
    }

    Map<String, Boolean> getOutcomes() {
        // Returns the live map rather than a copy, unlike the getters around it.
        return this.outcomes;
    }

    List<String> getKnownCandidates() {
        return new ArrayList(this.known);
    }

    /**
     * An address enters pending only the first time it becomes known, so offering it again does
     * not requeue an address that was already tried.
     */
    private void offer(Collection<String> candidates) {
        if (candidates == null) {
            return;
        }
        for (String candidate : candidates) {
            if (candidate != null && !candidate.trim().isEmpty()) {
                String value = candidate.trim();
                if (!this.rejected.contains(value) && this.known.add(value)) {
                    this.pending.add(value);
                }
            }
        }
    }

    // Prefers the first routable unicast address; otherwise the first untried one.
    private String takeNextCandidate(Set<String> attempted) {
        // When every pending address has been tried in this call, earlier failures are appended to
        // pending so they get another chance.
        if (!hasCandidateOutside(this.pending, attempted)) {
            this.pending.addAll(this.unreachable);
            this.unreachable.clear();
        }
        String routable = null;
        String fallback = null;
        Iterator<String> it = this.pending.iterator();
        while (true) {
            if (it.hasNext()) {
                String candidate = it.next();
                if (!attempted.contains(candidate)) {
                    // The first untried routable address wins at once; otherwise the first untried
                    // address of any kind is used. For example, with pending [A, B], where only B
                    // is routable, B is taken and A stays queued.
                    if (NetUtils.isRoutableUnicastIp(candidate)) {
                        routable = candidate;
                        break;
                    } else if (fallback == null) {
                        fallback = candidate;
                    }
                }
            } else {
                break;
            }
        }
        String next = routable != null ? routable : fallback;
        if (next != null) {
            this.pending.remove(next);
        }
        return next;
    }

    /**
     * Returns false for an empty collection, which also triggers the refill.
     */
    private static boolean hasCandidateOutside(Collection<String> candidates, Set<String> attempted) {
        for (String candidate : candidates) {
            if (!attempted.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
