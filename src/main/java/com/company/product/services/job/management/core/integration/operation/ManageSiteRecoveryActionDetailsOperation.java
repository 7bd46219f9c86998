package com.company.product.services.job.management.core.integration.operation;

public class ManageSiteRecoveryActionDetailsOperation {
}
