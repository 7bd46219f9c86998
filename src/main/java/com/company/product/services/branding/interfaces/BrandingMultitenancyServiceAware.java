package com.company.product.services.branding.interfaces;

import com.company.product.services.branding.core.model.BrandingInfo;

/**
 * Gives the branding that the pages show: the local one, or in a tenant's view the one its MSP sends.
 */
public interface BrandingMultitenancyServiceAware {

    BrandingInfo getWebSettings();

    String getFullProductName(boolean skipProductVersionInformation);
}
