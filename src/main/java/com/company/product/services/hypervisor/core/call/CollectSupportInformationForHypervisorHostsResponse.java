package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The hosts of every hypervisor type, for the support bundle.
 */
@Getter
@AllArgsConstructor
public class CollectSupportInformationForHypervisorHostsResponse {
    private final Map<CommonConstants.HvType, List<HostInfo>> hypervisorToHostMap;
}
