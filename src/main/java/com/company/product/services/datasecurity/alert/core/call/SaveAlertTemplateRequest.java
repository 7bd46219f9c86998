/*
 * Carries every field needed to save an alert template, plus the hypervisor type that
 * AlertTemplateService uses to pick the integration. It inherits from AsyncSupportedRequest, and
 * chained Lombok setters return this.
 */
package com.company.product.services.datasecurity.alert.core.call;

import com.company.product.api.services.datasecurity.alert.dto.AlertContainerDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertObjectDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertRuleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SaveAlertTemplateRequest extends AsyncSupportedRequest
{
    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    /**
     * The field is a boxed Boolean, and Lombok strips the "is" prefix only for primitive booleans,
     * so the accessors are getIsSentMail() and setIsSentMail().
     */
    private Boolean isSentMail;
    private AlertTemplate.ALERT_TYPE type;
    private AlertTemplate.SEVERITY_TYPE severity;
    private Boolean enabled;
    private List<AlertRuleDto> rules;

    private AlertContainerDto[] containers;

    private AlertObjectDto[] objects;

    private String[] excludedVid;

    /**
     * AlertTemplateService.saveAlertTemplate reads this field to choose the integration.
     */
    private CommonConstants.HvType hvType;
}
