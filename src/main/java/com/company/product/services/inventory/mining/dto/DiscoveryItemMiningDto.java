package com.company.product.services.inventory.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovery item as the inventory mining query returns it: the hypervisor type name and the
 * display name of the item's type, and the master tenant's vid when the item is assigned.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemMiningDto {
    private Long id;
    private String name;
    private String masterVid;
    private String type;
    private String itemTypeDisplay;
}
