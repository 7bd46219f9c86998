package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import java.util.UUID;

import lombok.Getter;

/**
 * One operation in a recovery session (open, list, download, forward, export...): its id, the
 * plugin request it runs, its state and outcome, and its progress.
 */
@Getter
public class ItemRecoveryOperation {

    public enum STATE {
        STARTED,
        SUCCEEDED,
        FAILED
    }

    private final String id = UUID.randomUUID().toString();
    /**
     * Whether the session is closed once this operation ends.
     */
    private final boolean closeSessionOnFinish;
    private volatile STATE state = STATE.STARTED;
    private volatile RecoveryRequest request;
    private volatile Result result;
    private volatile String reason;
    private volatile String reasonHint;
    private volatile int progress;
    private volatile int found;

    public ItemRecoveryOperation(boolean closeSessionOnFinish) {
        this.closeSessionOnFinish = closeSessionOnFinish;
    }

    public ItemRecoveryOperation setRequest(RecoveryRequest request) {
        this.request = request;
        return this;
    }

    public ItemRecoveryOperation setResult(Result result) {
        this.result = result;
        return this;
    }

    public ItemRecoveryOperation setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public ItemRecoveryOperation setReasonHint(String reasonHint) {
        this.reasonHint = reasonHint;
        return this;
    }

    public ItemRecoveryOperation setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public ItemRecoveryOperation setFound(int found) {
        this.found = found;
        return this;
    }

    public ItemRecoveryOperation setStarted() {
        state = STATE.STARTED;
        return this;
    }

    public ItemRecoveryOperation setSucceeded() {
        state = STATE.SUCCEEDED;
        progress = 100;
        return this;
    }

    public ItemRecoveryOperation setFailed() {
        state = STATE.FAILED;
        return this;
    }

    public boolean isStarted() {
        return state == STATE.STARTED;
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public boolean isFailed() {
        return state == STATE.FAILED;
    }
}
