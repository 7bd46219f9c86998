package com.company.product.services.licensing.core.integration;

public interface LicensingIntegration {
}
