package com.company.product.services.inventory.mining.call;

import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A page of discovery items and how many match in all.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetDiscoveryItemListResponse {
    private long total;
    private List<DiscoveryItemMiningDto> list;
}
