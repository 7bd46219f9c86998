package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.core.call.SavepointRetentionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a bulk savepoint retention run stops before all savepoints were attempted. Carries the
 * result of what was done and the ids that were not attempted.
 */
public class BulkSavepointRetentionAbortedException extends BackupServiceException {
    private final SavepointRetentionResult partialResult;
    private final List<Long> unattemptedIds;

    public BulkSavepointRetentionAbortedException(String message, SavepointRetentionResult partialResult,
                                                  List<Long> unattemptedIds) {
        super(message);
        this.partialResult = partialResult;
        this.unattemptedIds = unattemptedIds != null ? unattemptedIds : new ArrayList<>();
    }

    public SavepointRetentionResult getPartialResult() {
        return partialResult;
    }

    public List<Long> getUnattemptedIds() {
        return unattemptedIds;
    }
}
