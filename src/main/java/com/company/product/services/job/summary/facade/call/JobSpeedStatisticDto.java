package com.company.product.services.job.summary.facade.call;

public class JobSpeedStatisticDto {
}
