package com.company.product.services.settings.interfaces;

import com.company.product.services.i18n.core.model.SystemFormatsInfo;

/**
 * Gives the system formats of the current tenant.
 */
public interface SystemFormatsMultitenancyServiceAware {

	SystemFormatsInfo getSystemFormatsInfo();
}
