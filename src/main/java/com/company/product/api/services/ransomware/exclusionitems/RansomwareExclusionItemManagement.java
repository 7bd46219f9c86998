package com.company.product.api.services.ransomware.exclusionitems;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareSupportedPlatformDto;

import java.util.List;

/**
 * Remote API of ransomware exclusion items.
 */
public interface RansomwareExclusionItemManagement {

    RansomwareExclusionDto getRansomwareExclusionItem(ApiConstants.HvType hvType) throws RansomwareExclusionItemException;

    void saveRansomwareExclusionItem(RansomwareExclusionDto dto) throws RansomwareExclusionItemException;

    List<RansomwareSupportedPlatformDto> getRansomwareSupportedPlatforms() throws RansomwareExclusionItemException;
}
