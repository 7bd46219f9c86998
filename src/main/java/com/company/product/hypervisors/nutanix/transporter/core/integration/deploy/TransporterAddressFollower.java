/*
 * Checks whether a transporter VM still answers at its recorded address and, if it does not,
 * searches the addresses its NICs report for a replacement. inspect does one quick probe of the
 * service port. isTakenOver probes SSH and then runs a caller-supplied Attempt, treating a
 * MISMATCHED or REFUSED outcome as the address having been taken over. find walks the deduplicated
 * reported addresses and requires both ports to answer before it runs an Attempt. Probes are
 * capped by the time left before a shared nanoTime deadline and check for thread interruption
 * afterwards, while readBefore bounds okhttp calls by cancelling them from one shared daemon
 * scheduler.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;

class TransporterAddressFollower {
    static final int PRISM_TIMEOUT_MS = 15000;
    /**
     * A single thread shared by all instances that only fires call cancellations; as a daemon
     * thread it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService PRISM_DEADLINE = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nutanix-transporter-follow-deadline");
        thread.setDaemon(true);
        return thread;
    });
    private final TransporterAddressSelector.ReachabilityProbe probe;
    private final RejectionLogger rejectionLogger;

    enum RECORDED_HOST {
        HEALTHY,
        SILENT,
        SUSPECT
    }

    /**
     * Runs one verification against an address within the deadline; isTakenOver retries a REFUSED
     * result once, and find accepts only VERIFIED.
     */
    interface Attempt {
        TransporterEndpointVerifier.OUTCOME run(String address, long deadlineNano) throws InterruptedException;
    }

    interface RejectionLogger {
        void rejected(String address, TransporterEndpointVerifier.OUTCOME outcome);
    }

    TransporterAddressFollower(TransporterAddressSelector.ReachabilityProbe probe, RejectionLogger rejectionLogger) {
        this.probe = probe;
        this.rejectionLogger = rejectionLogger;
    }

    /**
     * Uses the fixed PROBE_TIMEOUT_MS rather than a deadline. A silent host is SILENT whatever
     * happened before, and an answering host is SUSPECT only when the previous discovery failed.
     */
    RECORDED_HOST inspect(String recordedHost, int servicePort, boolean lastDiscoveryFailed) throws InterruptedException {
        boolean answers = this.probe.isReachable(recordedHost, servicePort, TransporterAddressSelector.PROBE_TIMEOUT_MS);
        checkCancelled();
        if (!answers) {
            return RECORDED_HOST.SILENT;
        }
        return lastDiscoveryFailed ? RECORDED_HOST.SUSPECT : RECORDED_HOST.HEALTHY;
    }

    /**
     * Returns false when no probe budget is left, so an expired deadline never reports a takeover.
     * An SSH port that stays silent counts as taken over without running the Attempt.
     */
    boolean isTakenOver(String recordedHost, int sshPort, long deadlineNano, Attempt attempt) throws InterruptedException {
        int timeoutMs = probeTimeoutMs(deadlineNano);
        if (timeoutMs <= 0) {
            return false;
        }
        boolean sshAnswers = this.probe.isReachable(recordedHost, sshPort, timeoutMs);
        checkCancelled();
        if (!sshAnswers) {
            return true;
        }
        TransporterEndpointVerifier.OUTCOME outcome = attempt.run(recordedHost, deadlineNano);
        // A single REFUSED may be transient, so it gets exactly one retry against the same
        // deadline; a second REFUSED still counts as taken over and is logged.
        if (outcome == TransporterEndpointVerifier.OUTCOME.REFUSED) {
            outcome = attempt.run(recordedHost, deadlineNano);
        }
        // Any other outcome, VERIFIED included, means the recorded host keeps its role and nothing
        // is logged.
        if (outcome != TransporterEndpointVerifier.OUTCOME.MISMATCHED && outcome != TransporterEndpointVerifier.OUTCOME.REFUSED) {
            return false;
        }
        this.rejectionLogger.rejected(recordedHost, outcome);
        return true;
    }

    /**
     * Candidates are tried in reported order. The SSH port is probed only after the service port
     * answers, and each failed verification is logged before the scan moves on.
     */
    String find(String recordedHost, Collection<String> reported, int servicePort, int sshPort, long deadlineNano, Attempt attempt) throws InterruptedException {
        for (String candidate : candidates(recordedHost, reported)) {
            if (answers(candidate, servicePort, deadlineNano) && answers(candidate, sshPort, deadlineNano)) {
                TransporterEndpointVerifier.OUTCOME outcome = attempt.run(candidate, deadlineNano);
                if (outcome == TransporterEndpointVerifier.OUTCOME.VERIFIED) {
                    return candidate;
                }
                this.rejectionLogger.rejected(candidate, outcome);
            } else if (probeTimeoutMs(deadlineNano) <= 0) {
                return null;
            }
        }
        return null;
    }

    private boolean answers(String address, int port, long deadlineNano) throws InterruptedException {
        int timeoutMs = probeTimeoutMs(deadlineNano);
        if (timeoutMs <= 0) {
            return false;
        }
        boolean answers = this.probe.isReachable(address, port, timeoutMs);
        checkCancelled();
        return answers;
    }

    // Cancels the call if the read has not finished before the deadline.
    static <T> T readBefore(Call call, long deadlineNano, Callable<T> read) throws Exception {
        // The cancel is scheduled for the remaining budget, so a read that is still blocked at the
        // deadline has its call cancelled from the scheduler thread.
        ScheduledFuture<?> canceller = PRISM_DEADLINE.schedule((Runnable) call::cancel, (long) TransporterEndpointVerifier.remainingBudgetMs(deadlineNano), TimeUnit.MILLISECONDS);
        try {
            return read.call();
        } finally {
            // Runs whether the read returned or threw, so a finished read is never cancelled
            // later; false leaves the scheduler thread uninterrupted.
            canceller.cancel(false);
        }
    }

    /**
     * Caps each probe at PROBE_TIMEOUT_MS: with 1200 ms left this gives 1200, and with 5000 ms
     * left it gives 2000.
     */
    static int probeTimeoutMs(long deadlineNano) {
        return Math.min(TransporterAddressSelector.PROBE_TIMEOUT_MS, TransporterEndpointVerifier.remainingBudgetMs(deadlineNano));
    }

    /**
     * Same cap for Prism requests: with 40 s left this gives 15000, and with 3 s left it gives the
     * remaining milliseconds.
     */
    static int prismTimeoutMs(long deadlineNano) {
        return Math.min(PRISM_TIMEOUT_MS, TransporterEndpointVerifier.remainingBudgetMs(deadlineNano));
    }

    static List<String> candidates(String recordedHost, Collection<String> reported) {
        Set<String> result = new java.util.LinkedHashSet<>();
        if (reported != null) {
            for (String address : reported) {
                String value = StringUtils.trimToEmpty(address);
                if (!value.isEmpty() && !value.equalsIgnoreCase(StringUtils.trimToEmpty(recordedHost))) {
                    result.add(value);
                }
            }
        }
        return new ArrayList(result);
    }

    /**
     * Two passes put every NIC's primary address ahead of all learned ones; the set keeps
     * first-seen order and drops duplicates. A null list gives an empty list.
     */
    static List<String> reportedAddresses(List<GetDtoAcropolisVMNicSpecDTO> nics) {
        Set<String> result = new java.util.LinkedHashSet<>();
        if (nics == null) {
            return new ArrayList(result);
        }
        for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
            if (nic != null) {
                addAddress(result, nic.getIpAddress());
            }
        }
        for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
            if (nic != null && nic.getIpAddresses() != null) {
                for (String learned : nic.getIpAddresses()) {
                    addAddress(result, learned);
                }
            }
        }
        return new ArrayList(result);
    }

    /**
     * Returns the trimmed MAC of the first NIC that has a non-blank one, or null when none does.
     */
    static String primaryMacAddress(List<GetDtoAcropolisVMNicSpecDTO> nics) {
        if (nics != null) {
            for (GetDtoAcropolisVMNicSpecDTO nic : nics) {
                if (nic != null && StringUtils.isNotBlank(nic.getMacAddress())) {
                    return nic.getMacAddress().trim();
                }
            }
        }
        return null;
    }

    /**
     * Thread.interrupted clears the flag; it is rethrown as InterruptedException so cancellation
     * stops the discovery after a probe that was not interruptible.
     */
    private static void checkCancelled() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("The transporter discovery was cancelled.");
        }
    }

    private static void addAddress(Set<String> addresses, String address) {
        if (StringUtils.isNotBlank(address)) {
            addresses.add(address.trim());
        }
    }
}
