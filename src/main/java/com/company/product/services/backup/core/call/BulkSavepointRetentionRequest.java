package com.company.product.services.backup.core.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to apply one retention setting to many savepoints. onProgress, shouldStop, fatalResults, abortOnDirectorFailure, escalatingResults and escalationTracker let a long-running caller stop the run or have it abort on systemic repository failures.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class BulkSavepointRetentionRequest extends AsyncSupportedRequest {
    private List<Long> savepointIds;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private Boolean expired;
    private Integer keepCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE keepType;
    private boolean skipSizeLimit;
    private BooleanSupplier shouldStop;
    private Set<REPOSITORY_RESULT> fatalResults;
    private boolean abortOnDirectorFailure;
    private Set<REPOSITORY_RESULT> escalatingResults;
    private SavepointRetentionEscalationTracker escalationTracker;
    /**
     * Told the running result after each savepoint is attempted.
     */
    private Consumer<SavepointRetentionResult> onProgress;
}
