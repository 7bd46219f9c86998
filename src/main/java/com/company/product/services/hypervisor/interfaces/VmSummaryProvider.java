/*
 * Exposes a VM's summary data: power state, storages, networks, subtype and CPU architecture, plus
 * the size it inherits from HasSize.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

public interface VmSummaryProvider extends HasSize {

    enum POWER_STATE { ON, OFF, SUSPENDED, UNKNOWN }

    default ApiConstants.ARCH getCpuArchitecture() {
        return ApiConstants.ARCH.NOT_DETECT;
    }

    POWER_STATE getPowerState();

    Collection<String> getStorages();

    Collection<String> getNetworks();

    String getSubType();

}
