package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to recalculate savepoints retention.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecalculateSavepointsRetentionRequestDto {

    private List<String> backupObjectVids;
    private List<Long> savepointIds;
    private boolean recomputeExplicitRetention;
}
