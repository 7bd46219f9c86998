package com.company.product.services.event.core.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deferral of the alarms a job object's execution step raises while it may still be retried. Each
 * attempt of the step has its own token; alarms carry the token of the attempt that raised them.
 * When a new attempt starts the earlier tokens turn stale, and once the step is closed every token
 * is closed. The alarms of retried attempts are recorded so that they can be dismissed when the
 * step finally succeeds.
 */
public final class DeferredAlarmDelivery {

    /**
     * At most this many alarms are recorded for dismissal; later ones are dropped and the handle
     * overflows.
     */
    private static final int MAX_RECORDED_ALARMS = 1000;

    public enum STATE {
        ACTIVE,
        STALE,
        CLOSED
    }

    /**
     * Marks the alarms of one attempt.
     */
    public final class Token {

        private final int attempt;

        private Token(int attempt) {
            this.attempt = attempt;
        }

        public DeferredAlarmDelivery getHandle() {
            return DeferredAlarmDelivery.this;
        }

        public STATE classify() {
            synchronized (DeferredAlarmDelivery.this) {
                if (closed) {
                    return STATE.CLOSED;
                }
                return attempt == currentAttempt ? STATE.ACTIVE : STATE.STALE;
            }
        }

        @Override
        public String toString() {
            return "Token{step=" + stepId + ", attempt=" + attempt + '}';
        }
    }

    private final long stepId;
    private final String tenantId;
    private final boolean deferDelivery;
    private final boolean dismissRetried;

    private int currentAttempt;
    private Token currentToken;
    private boolean closed;
    private boolean degraded;
    private boolean finished;
    private boolean finishedOk;
    private boolean overflow;
    private volatile boolean supersedePending;
    private volatile EventJobInfo frame;
    private final List<Long> retriedAlarmIds = new ArrayList<>();
    private final List<Long> currentAlarmIds = new ArrayList<>();

    public DeferredAlarmDelivery(long stepId, String tenantId, boolean deferDelivery, boolean dismissRetried) {
        this.stepId = stepId;
        this.tenantId = tenantId;
        this.deferDelivery = deferDelivery;
        this.dismissRetried = dismissRetried;
        this.currentToken = new Token(0);
    }

    public long getStepId() {
        return stepId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isDeferDelivery() {
        return deferDelivery;
    }

    public boolean isDismissRetried() {
        return dismissRetried;
    }

    public synchronized Token token() {
        return currentToken;
    }

    /**
     * Starts the next attempt: alarms raised under earlier tokens belong to retried attempts.
     */
    public synchronized Token nextAttempt() {
        retriedAlarmIds.addAll(currentAlarmIds);
        currentAlarmIds.clear();
        currentAttempt++;
        currentToken = new Token(currentAttempt);
        return currentToken;
    }

    public synchronized boolean hasRetried() {
        return currentAttempt > 0;
    }

    public boolean isSupersedePending() {
        return supersedePending;
    }

    public void setSupersedePending(boolean supersedePending) {
        this.supersedePending = supersedePending;
    }

    public EventJobInfo getFrame() {
        return frame;
    }

    public void setFrame(EventJobInfo frame) {
        this.frame = frame;
    }

    public synchronized void degrade() {
        degraded = true;
    }

    public synchronized boolean isDegraded() {
        return degraded;
    }

    public synchronized void close() {
        closed = true;
    }

    public synchronized boolean isOverflow() {
        return overflow;
    }

    /**
     * Records an alarm raised under the token. Returns true when it is to be dismissed right away:
     * it belongs to a retried attempt of a step that has already finished successfully.
     */
    public synchronized boolean recordAlarm(Token token, long eventId) {
        if (token.getHandle() != this) {
            return false;
        }
        boolean retried = token.attempt < currentAttempt;
        if (finished) {
            return finishedOk && retried;
        }
        List<Long> target = retried ? retriedAlarmIds : currentAlarmIds;
        if (retriedAlarmIds.size() + currentAlarmIds.size() >= MAX_RECORDED_ALARMS) {
            overflow = true;
        } else {
            target.add(eventId);
        }
        return false;
    }

    /**
     * Ends the recording. With ok, returns the alarms of the retried attempts, which are to be
     * dismissed; otherwise none.
     */
    public synchronized List<Long> finish(boolean ok) {
        finished = true;
        finishedOk = ok;
        List<Long> result = ok ? new ArrayList<>(retriedAlarmIds) : Collections.emptyList();
        retriedAlarmIds.clear();
        currentAlarmIds.clear();
        return result;
    }

    @Override
    public String toString() {
        return "DeferredAlarmDelivery{step=" + stepId + ", tenant=" + tenantId + ", attempt=" + currentAttempt + '}';
    }
}
