package com.company.product.services.activity.facade.integration;

public interface ActivityFacadeIntegration {
}
