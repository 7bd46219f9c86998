package com.company.product.services.msptenantdata.tenantevent.core.mining.integration;

public class TenantEventDataMiningIntegration {
}
