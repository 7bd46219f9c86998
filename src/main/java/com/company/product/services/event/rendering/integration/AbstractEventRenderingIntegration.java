package com.company.product.services.event.rendering.integration;

public abstract class AbstractEventRenderingIntegration {
}
