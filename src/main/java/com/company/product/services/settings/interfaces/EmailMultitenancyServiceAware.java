package com.company.product.services.settings.interfaces;

/**
 * Tells, for the current tenant, whether mail can be sent.
 */
public interface EmailMultitenancyServiceAware {

	boolean isConfigured();
}
