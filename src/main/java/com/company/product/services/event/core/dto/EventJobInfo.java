package com.company.product.services.event.core.dto;

import java.util.Objects;

/**
 * The job (and job run) that events raised in the current scope belong to, and the deferred
 * alarm delivery frame they run under. Instances never change; the with... methods return copies.
 */
public final class EventJobInfo {

    /**
     * No job: events raised under it are not tied to a job.
     */
    public static final EventJobInfo EMPTY = new EventJobInfo(null, null, null);

    private final Long jobId;
    private final Long jobExecutionId;
    private final DeferredAlarmDelivery.Token deferredAlarmDelivery;
    private final Long initiatedByUserId;

    private EventJobInfo(Long jobId, Long jobExecutionId, DeferredAlarmDelivery.Token deferredAlarmDelivery) {
        this(jobId, jobExecutionId, deferredAlarmDelivery, null);
    }

    private EventJobInfo(Long jobId, Long jobExecutionId, DeferredAlarmDelivery.Token deferredAlarmDelivery, Long initiatedByUserId) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
        this.deferredAlarmDelivery = deferredAlarmDelivery;
        this.initiatedByUserId = initiatedByUserId;
    }

    public static EventJobInfo create(Long jobId) {
        return create(jobId, null);
    }

    public static EventJobInfo create(Long jobId, Long jobExecutionId) {
        return jobId == null && jobExecutionId == null ? EMPTY : new EventJobInfo(jobId, jobExecutionId, null);
    }

    public EventJobInfo withDeferredAlarmDelivery(DeferredAlarmDelivery.Token token) {
        return new EventJobInfo(jobId, jobExecutionId, token, initiatedByUserId);
    }

    /**
     * A copy that names the user who started the run, so that its events show that user. Like the
     * with... methods, it leaves this instance unchanged.
     */
    public EventJobInfo setInitiatedByUserId(Long userId) {
        return new EventJobInfo(jobId, jobExecutionId, deferredAlarmDelivery, userId);
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public DeferredAlarmDelivery.Token getDeferredAlarmDelivery() {
        return deferredAlarmDelivery;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventJobInfo)) {
            return false;
        }
        EventJobInfo that = (EventJobInfo) o;
        return Objects.equals(jobId, that.jobId) && Objects.equals(jobExecutionId, that.jobExecutionId)
                && deferredAlarmDelivery == that.deferredAlarmDelivery
                && Objects.equals(initiatedByUserId, that.initiatedByUserId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, jobExecutionId);
    }

    @Override
    public String toString() {
        return "EventJobInfo{jobId=" + jobId + ", jobExecutionId=" + jobExecutionId + ", deferred=" + deferredAlarmDelivery + '}';
    }
}
