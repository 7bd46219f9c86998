package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.features.job.JobConstants;

/**
 * The differential tracking chosen for one data copy: the mode, what to do when the hypervisor's
 * change tracking fails, whether the hypervisor tracking is reset before the run, and whether a
 * failed run may be retried. A failed selection carries only its reason.
 */
public class GetDifferentialModeResponse {
    private final boolean success;
    private final String reason;
    private final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
    private final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
    private final boolean resetHypervisorBeforeRun;
    private final boolean doNotRetryAfterRun;

    public GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                       JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
                                       boolean resetHypervisorBeforeRun, boolean doNotRetryAfterRun) {
        this.success = true;
        this.reason = null;
        this.differentialTrackingMode = differentialTrackingMode;
        this.differentialTrackingFallbackAction = differentialTrackingFallbackAction;
        this.resetHypervisorBeforeRun = resetHypervisorBeforeRun;
        this.doNotRetryAfterRun = doNotRetryAfterRun;
    }

    private GetDifferentialModeResponse(String reason) {
        this.success = false;
        this.reason = reason;
        this.differentialTrackingMode = null;
        this.differentialTrackingFallbackAction = null;
        this.resetHypervisorBeforeRun = false;
        this.doNotRetryAfterRun = false;
    }

    /**
     * No differential tracking: every run copies all data, so nothing can fall back.
     */
    public static GetDifferentialModeResponse none() {
        return new GetDifferentialModeResponse(JobConstants.DIFF_TRACKING_MODE.NONE, JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL, false,
                false);
    }

    public static GetDifferentialModeResponse failed(String reason) {
        return new GetDifferentialModeResponse(reason);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
        return differentialTrackingFallbackAction;
    }

    public boolean isResetHypervisorBeforeRun() {
        return resetHypervisorBeforeRun;
    }

    public boolean isDoNotRetryAfterRun() {
        return doNotRetryAfterRun;
    }

    @Override
    public String toString() {
        return success
                ? "mode: " + differentialTrackingMode + ", fallback: " + differentialTrackingFallbackAction + ", reset: "
                        + resetHypervisorBeforeRun + ", no retry after run: " + doNotRetryAfterRun
                : "failed: " + reason;
    }
}
