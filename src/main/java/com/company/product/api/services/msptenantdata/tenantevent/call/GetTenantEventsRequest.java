package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetTenantEventsRequest {

    private DataFilter filter;
}
