package com.company.product.api.services.job.management.dto;

/**
 * Answer to a request to realtime recovery point.
 */
public class RealtimeRecoveryPointResponseDto {


}
