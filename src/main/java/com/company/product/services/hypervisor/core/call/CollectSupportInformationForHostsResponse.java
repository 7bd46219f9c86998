package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The hosts of one hypervisor type, for the support bundle.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectSupportInformationForHostsResponse {
    private List<HostInfo> hostInfoList;
}
