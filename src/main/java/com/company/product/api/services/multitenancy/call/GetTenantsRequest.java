package com.company.product.api.services.multitenancy.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetTenantsRequest {

    private DataFilter filter;
}
