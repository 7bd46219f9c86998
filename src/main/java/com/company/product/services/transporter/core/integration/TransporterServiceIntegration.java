package com.company.product.services.transporter.core.integration;

public interface TransporterServiceIntegration {
}
