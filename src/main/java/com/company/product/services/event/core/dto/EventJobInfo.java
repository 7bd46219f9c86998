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

    private EventJobInfo(Long jobId, Long jobExecutionId, DeferredAlarmDelivery.Token deferredAlarmDelivery) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
        this.deferredAlarmDelivery = deferredAlarmDelivery;
    }

    public static EventJobInfo create(Long jobId) {
        return create(jobId, null);
    }

    public static EventJobInfo create(Long jobId, Long jobExecutionId) {
        return jobId == null && jobExecutionId == null ? EMPTY : new EventJobInfo(jobId, jobExecutionId, null);
    }

    public EventJobInfo withDeferredAlarmDelivery(DeferredAlarmDelivery.Token token) {
        return new EventJobInfo(jobId, jobExecutionId, token);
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
                && deferredAlarmDelivery == that.deferredAlarmDelivery;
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
