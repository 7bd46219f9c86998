package com.company.product.services.inventory.mining.filter;

import java.util.Map;

/**
 * The columns of the discovery item list that it can be sorted by.
 */
public final class InventoryDiscoveryItemFilter {

    private static final Map<String, String> SORTABLE = Map.of(
            "id", "id",
            "name", "name",
            "type", "TYPE",
            "hvtype", "TYPE",
            "itemtypedisplay", "itemTypeDisplay",
            "mastervid", "MASTERTENANTVID");

    private InventoryDiscoveryItemFilter() {
    }

    /**
     * Sort field names, in lower case, to the columns of the query.
     */
    public static Map<String, String> getSortableMap() {
        return SORTABLE;
    }
}
