package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to realtime recovery point: one page of the recovery points of a real-time
 * replica and how many there are in the requested time range.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RealtimeRecoveryPointResponseDto {

    private List<RealtimeRecoveryPointDto> recoveryPoints = new ArrayList<>();

    private int totalCount;
}
