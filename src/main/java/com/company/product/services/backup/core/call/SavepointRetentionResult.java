package com.company.product.services.backup.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a retention run over many savepoints: the ids updated, the ids skipped and the
 * ids that failed, each failure with its reason.
 */
@Getter
public class SavepointRetentionResult {
    private final List<Long> updated = new ArrayList<>();
    private final List<Long> skipped = new ArrayList<>();
    private final List<Failure> failures = new ArrayList<>();

    public SavepointRetentionResult addUpdated(Long savepointId) {
        updated.add(savepointId);
        return this;
    }

    public SavepointRetentionResult addSkipped(Long savepointId) {
        skipped.add(savepointId);
        return this;
    }

    public SavepointRetentionResult addFailed(Long savepointId, String reason) {
        failures.add(new Failure(savepointId, reason));
        return this;
    }

    @Getter
    @AllArgsConstructor
    public static class Failure {
        private final Long savepointId;
        private final String reason;
    }
}
