/*
 * Runs verification attempts over a series of endpoints until one verifies, the deadline passes,
 * or the supplier returns no usable address. Each failure starts a per-address cooldown, is
 * logged, and feeds back into the shared TransporterAddressSelector: MISMATCHED rejects the
 * address at once, REFUSED defers it once and rejects it on the second refusal in a row, and other
 * failures defer it. Waits for a cooldown go through RetryPacer and never run past the deadline.
 * The flags and lastEndpoint let the caller inspect the run afterwards.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

class TransporterEndpointPolicy {
    /**
     * Refusal count at which record rejects an address; record compares against the same value 2.
     */
    static final int MAX_CONSECUTIVE_REFUSALS = 2;
    private final TransporterAddressSelector selector;
    private final RejectionLogger rejectionLogger;
    private final RetryPacer retryPacer;
    private final long retryCooldownMs;
    /**
     * Number of REFUSED outcomes in a row per address; any other failing outcome clears it.
     */
    private final Map<String, Integer> refusals = new HashMap();
    /**
     * Earliest System.nanoTime at which each address may be attempted again.
     */
    private final Map<String, Long> notBeforeNano = new HashMap();
    private boolean anyAttemptFailed;
    private boolean anyAddressSelected;
    private TransporterVmEndpoint lastEndpoint;

    interface Attempt {
        TransporterEndpointVerifier.OUTCOME run(TransporterVmEndpoint endpoint) throws Exception;
    }

    interface NextEndpoint {
        TransporterVmEndpoint get() throws Exception;
    }

    interface RejectionLogger {
        void rejected(String address, TransporterEndpointVerifier.OUTCOME outcome);
    }

    interface RetryPacer {
        void beforeRetrying(String address, long waitMs) throws InterruptedException;
    }

    TransporterEndpointPolicy(TransporterAddressSelector selector, RejectionLogger rejectionLogger, RetryPacer retryPacer, long retryCooldownMs) {
        this.selector = selector;
        this.rejectionLogger = rejectionLogger;
        this.retryPacer = retryPacer;
        this.retryCooldownMs = retryCooldownMs;
    }

    /**
     * Returns the first endpoint whose attempt is VERIFIED, or null when the endpoint or its
     * address is empty, the deadline passes, or a cooldown runs past it. lastEndpoint ends up as
     * the last value looked at, which may be null.
     */
    TransporterVmEndpoint use(TransporterVmEndpoint endpoint, long deadlineNano, Attempt attempt, NextEndpoint next) throws Exception {
        while (true) {
            this.lastEndpoint = endpoint;
            if (endpoint == null || StringUtils.isEmpty(endpoint.getAddress())) {
                return null;
            }
            String address = endpoint.getAddress();
            this.anyAddressSelected = true;
            // The deadline is checked before any cooldown wait or attempt, so an expired budget
            // costs no further work.
            if (System.nanoTime() >= deadlineNano) {
                return null;
            }
            if (!awaitCooldown(address, deadlineNano)) {
                return null;
            }
            TransporterEndpointVerifier.OUTCOME outcome = attempt.run(endpoint);
            if (outcome == TransporterEndpointVerifier.OUTCOME.VERIFIED) {
                return endpoint;
            }
            this.anyAttemptFailed = true;
            // The cooldown counts from the end of the failed attempt; with retryCooldownMs at
            // 5000, the address may not be tried again for 5 s.
            this.notBeforeNano.put(address, Long.valueOf(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(this.retryCooldownMs)));
            this.rejectionLogger.rejected(address, outcome);
            // The selector is updated before the next endpoint is requested, so this failure is
            // already recorded when next.get runs.
            record(address, outcome);
            endpoint = next.get();
        }
    }

    /**
     * Waits until the earlier of the address's cooldown end and the deadline. It returns true only
     * if the deadline has not passed once the wait is over.
     */
    private boolean awaitCooldown(String address, long deadlineNano) throws InterruptedException {
        Long notBefore = this.notBeforeNano.get(address);
        if (notBefore == null) {
            return true;
        }
        long waitNano = Math.min(notBefore.longValue(), deadlineNano) - System.nanoTime();
        if (waitNano > 0) {
            // The wait is rounded up; 300.4 ms remaining becomes 300 + 1 = 301 ms, so the pacer
            // never returns before the cooldown ends.
            this.retryPacer.beforeRetrying(address, TimeUnit.NANOSECONDS.toMillis(waitNano) + 1);
        }
        return System.nanoTime() < deadlineNano;
    }

    private void record(String address, TransporterEndpointVerifier.OUTCOME outcome) {
        if (outcome == TransporterEndpointVerifier.OUTCOME.REFUSED) {
            // The first REFUSED makes the count 1 and defers the address; a second in a row makes
            // it 2 and rejects it.
            int consecutive = this.refusals.merge(address, 1, Integer::sum).intValue();
            if (consecutive < 2) {
                this.selector.defer(address);
                return;
            } else {
                this.selector.reject(address);
                return;
            }
        }
        // Any non-refusal failure breaks the streak, so a later refusal starts counting again from
        // 1.
        this.refusals.remove(address);
        if (outcome == TransporterEndpointVerifier.OUTCOME.MISMATCHED) {
            this.selector.reject(address);
        } else {
            this.selector.defer(address);
        }
    }

    boolean isAnyAttemptFailed() {
        return this.anyAttemptFailed;
    }

    boolean isAnyAddressSelected() {
        return this.anyAddressSelected;
    }

    TransporterVmEndpoint getLastEndpoint() {
        return this.lastEndpoint;
    }
}
