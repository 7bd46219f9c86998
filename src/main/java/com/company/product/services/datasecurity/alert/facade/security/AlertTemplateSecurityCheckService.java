/*
 * Decides whether an alert template may be saved. The bean is registered under the name that the
 * @PreAuthorize expression on AlertTemplateFacade.saveAlertTemplate refers to. The decision rests
 * on the number of templates already stored for the template's hypervisor type.
 */
package com.company.product.services.datasecurity.alert.facade.security;

import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.alert.core.AlertTemplateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AlertTemplateSecurityCheckService")
public class AlertTemplateSecurityCheckService {

    @Autowired
    private AlertTemplateService alertTemplateService;


    /**
     * Counts templates for the DTO's converted hypervisor type. For example, with 99 stored
     * templates a new one passes; with 100, a template with a null vid is refused while one
     * carrying a vid still passes.
     */
    public <T extends AlertTemplateDto> boolean canSave(T alertTemplateDto) {
        Integer totalCount = alertTemplateService.getAlertTemplateCount(
                DtoHelperService.convertTo(CommonConstants.HvType.class, alertTemplateDto.getHvType()));

        // new templates are limited in number; existing ones (with a vid) can always be saved
        return totalCount < 100 || alertTemplateDto.getVid() != null;
    }
}
