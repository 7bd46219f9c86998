/*
 * Carries savepoint metadata for physical machines: a CPU architecture that stays NOT_DETECT until
 * set, and a hypervisor type that is always PHYSICAL.
 */
package com.company.product.hypervisors.physical.savepoint.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class PhysicalSavepointMetadata implements SavepointMetadata {
    private ApiConstants.ARCH cpuArchitecture = ApiConstants.ARCH.NOT_DETECT;

    @Override
    public ApiConstants.ARCH getCpuArchitecture() {
        return cpuArchitecture;
    }

    /**
     * Returns this so calls can be chained. The value, null included, is stored as given.
     */
    public PhysicalSavepointMetadata setCpuArchitecture(ApiConstants.ARCH cpuArchitecture) {
        this.cpuArchitecture = cpuArchitecture;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    public String toString() {
        return "PhysicalSavepointMetadata{" +
                "cpuArchitecture=" + cpuArchitecture +
                '}';
    }
}
