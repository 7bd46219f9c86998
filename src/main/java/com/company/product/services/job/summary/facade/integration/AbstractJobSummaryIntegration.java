package com.company.product.services.job.summary.facade.integration;

public abstract class AbstractJobSummaryIntegration {
}
