package com.company.product.api.services.inventory.dto;

import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListInventoryRequest {

    private String nodeType;
    private List<String> includeTypes;
    private List<DataFilterCriterion> additionalFilters;
    private Long nodeId;
    private DataFilter filter;

    public ListInventoryRequest() {
    }

    public ListInventoryRequest(final ListInventoryRequest other) {
        this.filter = other.filter;
        this.nodeType = other.nodeType;
        this.nodeId = other.nodeId;
        this.includeTypes = other.includeTypes;
        this.additionalFilters = other.additionalFilters;
    }
}
