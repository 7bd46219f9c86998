package com.company.product.services.job.summary.facade.integration;

public interface JobSummaryIntegration {

}
