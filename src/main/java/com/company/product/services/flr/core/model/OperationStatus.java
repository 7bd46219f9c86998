package com.company.product.services.flr.core.model;

import lombok.Getter;

/**
 * A snapshot of a recovery operation as reported to callers: running, completed, failed, or
 * stopped when its request was asked to stop.
 */
@Getter
public class OperationStatus {

    public enum STATE {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED
    }

    private final String operationId;
    private final STATE state;
    private final String reason;
    /**
     * What the reason refers to, such as the name of the busy transporter, or null.
     */
    private final String reasonHint;
    private final int progress;
    private final Boolean found;

    public OperationStatus(ItemRecoveryOperation operation) {
        this.operationId = operation.getId();
        this.state = toState(operation);
        // The hint, when there is one, completes the reason, e.g. the name of the busy transporter.
        this.reason = operation.getReasonHint() == null || operation.getReason() == null
                ? operation.getReason() : operation.getReason() + ": " + operation.getReasonHint();
        this.reasonHint = operation.getReasonHint();
        this.progress = operation.getProgress();
        this.found = operation.getFound() > 0;
    }

    private static STATE toState(ItemRecoveryOperation operation) {
        if (operation.isSucceeded()) {
            return STATE.COMPLETED;
        }
        if (operation.getRequest() != null && operation.getRequest().isStop()) {
            return STATE.STOPPED;
        }
        return operation.isFailed() ? STATE.FAILED : STATE.RUNNING;
    }
}
