package com.company.product.services.transporter.facade.integration;

public interface TransporterDtoHelperServiceIntegration {
}
