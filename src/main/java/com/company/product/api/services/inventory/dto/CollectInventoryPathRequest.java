package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectInventoryPathRequest {

    public enum PATH_TYPE {
        UI, VID
    }

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String[] vidList;
    private boolean considerDiscoverItem;
    private PATH_TYPE pathType;

    public CollectInventoryPathRequest() {
    }

    public CollectInventoryPathRequest(final ApiConstants.INVENTORY_VIEW_TYPE viewType, final PATH_TYPE pathType, final String[] vidList, final boolean considerDiscoverItem) {
        this.viewType = viewType;
        this.pathType = pathType;
        this.vidList = vidList;
        this.considerDiscoverItem = considerDiscoverItem;
    }
}
