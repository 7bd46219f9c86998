package com.company.product.services.transporter.core.integration;

public abstract class AbstractTransporterServiceIntegration {
}
