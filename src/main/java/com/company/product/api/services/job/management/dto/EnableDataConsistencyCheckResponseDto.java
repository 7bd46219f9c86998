package com.company.product.api.services.job.management.dto;

/**
 * Answer to a request to enable data consistency check.
 */
public class EnableDataConsistencyCheckResponseDto {


}
