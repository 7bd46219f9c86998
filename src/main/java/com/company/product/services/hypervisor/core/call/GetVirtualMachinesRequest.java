package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks up virtual machines of a hypervisor type by name or id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualMachinesRequest {

    public enum IDENTIFICATION_METHOD {
        NAME,
        ID
    }

    public enum IDENTIFICATION_METHOD_OPTIONS {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    }

    private CommonConstants.HvType hvType;
    private IDENTIFICATION_METHOD identificationMethod;
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOptions;
    private String searchString;
}
