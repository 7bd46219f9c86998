package com.company.product.services.licensing.core.integration;

public abstract class AbstractSharedLicensingIntegration {
}
