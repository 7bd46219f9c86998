package com.company.product.services.productusage.core.integration;

/**
 * What an integration carries from one job to the next while the job information of a product
 * usage bundle is collected.
 */
public interface ProductUsageContext {
}
