package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to recalculate the schedule retention of the savepoints of the given backup objects.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RecalculateSavepointRetentionRequest extends AsyncSupportedRequest {
    private List<String> backupObjectVids;
    private List<Long> savepointIds;
    private boolean recomputeExplicitRetention;
}
