/*
 * Carries the target vid, the hypervisor type that picks the integration, and the enable flag.
 */
package com.company.product.services.datasecurity.alert.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertTemplateStateRequest
{
    private String vid;
    private CommonConstants.HvType hvType;
    /**
     * Boxed Boolean, so the flag can be null and is passed to the integration as it stands.
     */
    private Boolean enable;
}
