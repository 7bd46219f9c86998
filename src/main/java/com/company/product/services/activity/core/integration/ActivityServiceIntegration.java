package com.company.product.services.activity.core.integration;

public interface ActivityServiceIntegration {
}
