package com.company.product.api.services.job.summary.dto.logicalsteps;

public class JobLogicalStepInfoDto {


}
