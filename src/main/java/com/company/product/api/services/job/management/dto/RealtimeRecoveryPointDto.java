package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Realtime recovery point, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RealtimeRecoveryPointDto {

    private Long time;
    private Boolean appAware;
    private Long journalExtentId;
    private String selectedTimeRange;
    private String name;
    private String durationConfig;
    private String description;
}
