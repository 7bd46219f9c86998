package com.company.product.services.inventory.mining.call;

import com.company.product.services.core.annotations.N;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A page of the discovery items of all hypervisor types, optionally those whose name contains the
 * search text.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetDiscoveryItemListRequest {
    private DataFilter filter;
    private @N String searchText;
}
