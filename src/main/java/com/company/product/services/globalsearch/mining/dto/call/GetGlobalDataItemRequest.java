package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The categories to search, the text to look for, and the page and sort of the result.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetGlobalDataItemRequest {
    private List<GlobalSearchConstants.CATEGORY> categories;
    private String searchText;
    private DataFilter filter;
}
