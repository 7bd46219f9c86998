package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String rootNodeVid;
    private List<DataFilterCriterion> additionalFilters;
    private ApiConstants.INVENTORY_GROUPING grouping;
    private List<String> selectedItems;
    private List<String> restrictToRepositoryVids;
}
