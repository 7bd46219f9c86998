/*
 * Mutable holder for the progress of an auto-update run: a top-level STATE, a finer UPDATING_STATE
 * step, a failure text, a progress listener, an execution id and transporter counters. Setters
 * return the same instance, so calls can be chained. The copy constructor builds a separate holder
 * whose later setter calls leave the source unchanged. Defaults are ABSENT, NONE and no manual
 * update required, and every other field starts null.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.core.progress.ProgressListener;

public class AutoUpdateState {

    /**
     * ABSENT is the only value for which both isTerminal and isRunning return false, and no value
     * satisfies both.
     */
    public static enum STATE {
        ABSENT,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        DOWNLOAD_SUCCEEDED,
        UPDATE_SCHEDULED,
        UPDATING_PRODUCT,
        UPDATE_PRODUCT_FAILED,
        UPDATE_PRODUCT_SUCCEEDED,
        UPDATING_REMOTE_TRANSPORTERS,
        COMPLETED;

        /**
         * Counts successful outcomes such as DOWNLOAD_SUCCEEDED and the scheduled point as
         * terminal, just like the failure states.
         */
        public boolean isTerminal() {
            return (this == DOWNLOAD_FAILED || this == DOWNLOAD_SUCCEEDED || this == UPDATE_SCHEDULED || this == UPDATE_PRODUCT_FAILED || this == UPDATE_PRODUCT_SUCCEEDED || this == COMPLETED);
        }

        /**
         * These are the same three phases that AbstractOperation.ensureValidStateForCreate refuses
         * to start over, though that method lists them itself rather than calling this one.
         */
        public boolean isRunning() {
            return (this == DOWNLOADING || this == UPDATING_PRODUCT || this == UPDATING_REMOTE_TRANSPORTERS);
        }
    }

    /**
     * Sub-steps kept apart from STATE in updatingState, starting at NONE.
     */
    public static enum UPDATING_STATE {
        NONE,
        STOP_RUNNING_ACTIVITIES,
        RUN_SELF_BACKUP,
        EXECUTE_UPDATER_SCRIPT,
        EXECUTE_UPDATER_SCRIPT_SUCCESS
    }

    private STATE state = STATE.ABSENT;
    /**
     * Set together with a failed state. DownloadInstallerOperation passes null for this on
     * non-failed outcomes.
     */
    private String failureReason;
    private ProgressListener progressListener;
    private Long executionId;
    /**
     * Boxed, so null (never set) stays distinct from 0 for both counters.
     */
    private Integer transporterUpdatedCount;
    private Integer transporterTotal;
    private UPDATING_STATE updatingState = UPDATING_STATE.NONE;
    private boolean manualUpdateRequired;

    public AutoUpdateState() {
    }

    /**
     * Copies field by field. The progress listener is the same object reference, so progress
     * reported through the copy reaches the original's listener too.
     */
    public AutoUpdateState(AutoUpdateState otherState) {
        this.state = otherState.state;
        this.failureReason = otherState.failureReason;
        this.progressListener = otherState.progressListener;
        this.executionId = otherState.executionId;
        this.transporterUpdatedCount = otherState.transporterUpdatedCount;
        this.transporterTotal = otherState.transporterTotal;
        this.updatingState = otherState.updatingState;
        this.manualUpdateRequired = otherState.manualUpdateRequired;
    }

    public STATE getState() {
        return state;
    }

    public AutoUpdateState setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public AutoUpdateState setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public AutoUpdateState setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public AutoUpdateState setExecutionId(Long executionId) {
        this.executionId = executionId;
        return this;
    }

    public Integer getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }

    public AutoUpdateState setTransporterUpdatedCount(Integer transporterUpdatedCount) {
        this.transporterUpdatedCount = transporterUpdatedCount;
        return this;
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public AutoUpdateState setTransporterTotal(Integer transporterTotal) {
        this.transporterTotal = transporterTotal;
        return this;
    }

    public UPDATING_STATE getUpdatingState() {
        return updatingState;
    }

    public AutoUpdateState setUpdatingState(UPDATING_STATE updatingState) {
        this.updatingState = updatingState;
        return this;
    }

    public boolean isManualUpdateRequired() {
        return manualUpdateRequired;
    }

    public AutoUpdateState setManualUpdateRequired(boolean manualUpdateRequired) {
        this.manualUpdateRequired = manualUpdateRequired;
        return this;
    }

}
