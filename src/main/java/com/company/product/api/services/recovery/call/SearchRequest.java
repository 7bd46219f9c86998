package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.TypedDataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to search.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SearchRequest {

    private String sessionUuid;
    private TypedDataFilter filter;
    private String path;
    private ApiConstants.RECOVERY_VIEW_TYPE viewType;
}
