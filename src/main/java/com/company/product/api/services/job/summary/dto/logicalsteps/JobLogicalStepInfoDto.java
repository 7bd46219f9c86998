package com.company.product.api.services.job.summary.dto.logicalsteps;

/**
 * Information about job logical step, as sent to the UI.
 */
public class JobLogicalStepInfoDto {


}
