package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

/**
 * A site recovery action as shown in the job summary.
 */
public class SiteRecoveryActionInfoDto extends SiteRecoveryActionDto {
}
