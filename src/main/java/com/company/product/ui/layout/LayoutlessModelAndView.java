/*
 * Builds pages that are rendered without the master layout. It forwards every argument unchanged
 * to DefaultModelAndView and fixes the layout flag to false. As a result, the view name is the
 * given template itself, no layoutContentPart entry is added, and all other model keys are built
 * exactly as in the parent.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;

import java.util.Map;

/**
 * Template that is used to create UI pages which do not have a master layout.
 */
public class LayoutlessModelAndView
    extends DefaultModelAndView
{
    /**
     * Takes the same arguments as the parent except doLayout. removeProductVersionInformation is
     * passed into the parent's skipProductVersionInformation slot, so it zeroes the local version
     * fields.
     */
    public LayoutlessModelAndView(
        final String template,
        final Map<String,Object> model,
        boolean isProductionMode,
        boolean useLiveChat,
        boolean emailConfigured,
        boolean autoUpdateSupported,
        boolean useExternalDatabase,
        boolean removeProductVersionInformation,
        @N LicensingStateDto license,
        @N LicenseInfoDto secondLicense,
        TenantInfo currentTenant,
        UserInfo currentUser,
        @N ProductInstanceInfoDto remoteInstanceInfo,
        ProductConfigurationResponseDto productConfiguration,
        ExpertLocalizationMultitenancyServiceAware expertLocalizationService,
        BrandingMultitenancyServiceAware brandingResolver,
        SystemFormatsMultitenancyServiceAware systemFormatsResolver,
        TimezoneMultitenancyServiceAware timezoneManagementService,
        String hiddenFeatures,
        String httpProxyRequestTid,
        String uiTheme)
    {
        // Passing the literal false keeps the parent's Boolean unboxing from ever failing, and it
        // selects the template as the view name.
        super
        (
            template,
            model,
            false,
            isProductionMode,
            useLiveChat,
            emailConfigured,
            autoUpdateSupported,
            useExternalDatabase,
            removeProductVersionInformation,
            license,
            secondLicense,
            currentTenant,
            currentUser,
            remoteInstanceInfo,
            productConfiguration,
            expertLocalizationService,
            brandingResolver,
            systemFormatsResolver,
            timezoneManagementService,
            hiddenFeatures,
            httpProxyRequestTid,
            uiTheme
        );
    }
}
