package com.company.product.services.job.summary.facade.integration.dto;

public class TapeDeviceStorageSummaryDto {
}
