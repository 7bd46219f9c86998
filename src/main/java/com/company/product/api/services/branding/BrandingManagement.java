package com.company.product.api.services.branding;

import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;

public interface BrandingManagement {

    BrandingInfoHolderDto getConfiguration();
}
