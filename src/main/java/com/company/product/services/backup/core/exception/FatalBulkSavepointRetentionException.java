package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

import java.util.List;

/**
 * A bulk retention abort caused by a systemic failure: a repository result that every later
 * savepoint would hit as well, or a failure of the Director itself (no repository result).
 */
public class FatalBulkSavepointRetentionException extends BulkSavepointRetentionAbortedException {
    private final REPOSITORY_RESULT repositoryResult;
    private final Long physicalRepositoryId;
    private final Long parentRepositoryId;

    public FatalBulkSavepointRetentionException(String message, REPOSITORY_RESULT repositoryResult,
                                                Long physicalRepositoryId, Long parentRepositoryId,
                                                SavepointRetentionResult partialResult, List<Long> unattemptedIds) {
        super(message, partialResult, unattemptedIds);
        this.repositoryResult = repositoryResult;
        this.physicalRepositoryId = physicalRepositoryId;
        this.parentRepositoryId = parentRepositoryId;
    }

    public REPOSITORY_RESULT getRepositoryResult() {
        return repositoryResult;
    }

    public Long getPhysicalRepositoryId() {
        return physicalRepositoryId;
    }

    public Long getParentRepositoryId() {
        return parentRepositoryId;
    }
}
