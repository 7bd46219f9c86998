package com.company.product.api.services.branding;

import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;

/**
 * Remote API of branding.
 */
public interface BrandingManagement {

    BrandingInfoHolderDto getConfiguration();
}
