package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Fi job repository member stats, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FiJobRepositoryMemberStatsDto {

    private Long logicalSize;
    private int deduplicationRatio;
    private int compressionRatio;
    private Long consumed;
}
