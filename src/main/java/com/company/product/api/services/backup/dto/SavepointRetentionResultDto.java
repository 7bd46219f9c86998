package com.company.product.api.services.backup.dto;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of a bulk retention change: the recovery points updated, skipped and failed (with the
 * reason of each failure), and whether the run was aborted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointRetentionResultDto {

    private Collection<Long> updatedIds;
    private Collection<Long> skippedIds;
    private final Map<Long, String> failures = new LinkedHashMap<>();
    private boolean aborted;
    private String abortReason;

    public SavepointRetentionResultDto addFailure(Long savepointId, String reason) {
        failures.put(savepointId, reason);
        return this;
    }
}
