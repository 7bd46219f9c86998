package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

public interface HypervisorTypeAware {

    CommonConstants.HvType getHvType();

}
