/*
 * Carries a list query for alert templates: filter, count and search flags, and the hypervisor
 * type used to pick the integration.
 */
package com.company.product.services.datasecurity.alert.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertTemplatesRequest
{
    private DataFilter filter;
    private boolean loadTotalCount;
    /**
     * With a primitive boolean, Lombok generates isSearchByFilter() and setSearchByFilter() for
     * this field.
     */
    private boolean isSearchByFilter;
    private CommonConstants.HvType hvType;
}
