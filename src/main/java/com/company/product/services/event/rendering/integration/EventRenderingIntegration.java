package com.company.product.services.event.rendering.integration;

public interface EventRenderingIntegration {
}
