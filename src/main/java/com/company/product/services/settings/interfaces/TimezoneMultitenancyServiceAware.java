package com.company.product.services.settings.interfaces;

/**
 * Gives the time zones of the current tenant: the list offered to users, as JSON, and the default one.
 */
public interface TimezoneMultitenancyServiceAware {

	String getRawTimezoneList();

	String getDefaultTimezone();
}
