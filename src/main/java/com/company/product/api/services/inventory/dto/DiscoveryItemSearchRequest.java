package com.company.product.api.services.inventory.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiscoveryItemSearchRequest {

    private DataFilter filter;
    private String searchText;
}
