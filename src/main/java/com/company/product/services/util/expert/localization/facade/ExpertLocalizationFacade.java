package com.company.product.services.util.expert.localization.facade;

import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for the localization module in use. An MSP reads it to show the pages of a remote
 * tenant in that tenant's language.
 */
@Service
@RemotingApiAction(ExpertLocalizationManagement.class)
public class ExpertLocalizationFacade implements ExpertLocalizationManagement {

    @Autowired
    private ExpertLocalizationService expertLocalizationService;

    /**
     * Never null: without an installed module the built-in English module is described.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public ExpertLocalizationModuleShortDto getCurrentLocalizationInfo() {
        LocalizationModule module = expertLocalizationService.getCurrentLocalizationInfo();
        ExpertLocalizationModuleShortDto dto = new ExpertLocalizationModuleShortDto();
        dto.setLocale(module.getLocale());
        dto.setIdentifier(module.getIdentifier());
        dto.setDisplayName(module.getDisplayName());
        dto.setName(module.getName());
        return dto;
    }
}
