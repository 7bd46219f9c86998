/*
 * Exposes a savepoint's hypervisor type and CPU architecture, which defaults to ARCH.NOT_DETECT
 * unless overridden.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;

public interface SavepointMetadata {

    CommonConstants.HvType getHvType();

    default ApiConstants.ARCH getCpuArchitecture() {
        return ApiConstants.ARCH.NOT_DETECT;
    }
}
