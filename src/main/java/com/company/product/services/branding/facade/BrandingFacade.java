package com.company.product.services.branding.facade;

import com.company.product.api.services.branding.BrandingManagement;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for the branding of this installation. An MSP reads it to brand the pages of a
 * remote tenant.
 */
@Service
@RemotingApiAction(BrandingManagement.class)
public class BrandingFacade implements BrandingManagement {

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Image paths are those stored in the branding settings, not web paths: the MSP fetches each
     * image by that path through STPreLoadManagement.getImageByPath, which serves stored branding
     * paths only.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BRANDING")
    public BrandingInfoHolderDto getConfiguration() {
        BrandingInfo info = brandingResolver.getSettings();
        BrandingInfoHolderDto dto = new BrandingInfoHolderDto();
        dto.setBookmarkIconPath(info.getBookmarkIconPath());
        dto.setLogoPath(info.getLogoPath());
        dto.setBgPath(info.getBgPath());
        dto.setFooterLogoPath(info.getFooterLogoPath());
        dto.setTenantLogoPath(info.getTenantLogoPath());
        dto.setProductTitle(info.getProductTitle());
        dto.setCompanyTitle(info.getCompanyTitle());
        dto.setWebsiteUrl(info.getWebsiteUrl());
        dto.setContactEmail(info.getContactEmail());
        dto.setSupportEmail(info.getSupportEmail());
        dto.setContactPhone(info.getContactPhone());
        dto.setHeaderFooterColor(info.getHeaderFooterColor());
        dto.setHeaderFooterOpacity(info.getHeaderFooterOpacity());
        dto.setMainBodyColor(info.getMainBodyColor());
        dto.setMainBodyOpacity(info.getMainBodyOpacity());
        dto.setNavBgColor(info.getNavBgColor());
        dto.setNavActiveItemBgColor(info.getNavActiveItemBgColor());
        dto.setNavActiveItemColor(info.getNavActiveItemColor());
        dto.setNavActiveAccentBgColor(info.getNavActiveAccentBgColor());
        dto.setNavItemColor(info.getNavItemColor());
        return dto;
    }
}
