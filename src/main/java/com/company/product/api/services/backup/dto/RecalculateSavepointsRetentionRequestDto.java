package com.company.product.api.services.backup.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RecalculateSavepointsRetentionRequestDto {

    private Map<?,?> backupObjectVids;
    private Long[] savepointIds;
    private boolean recomputeExplicitRetention;
}
