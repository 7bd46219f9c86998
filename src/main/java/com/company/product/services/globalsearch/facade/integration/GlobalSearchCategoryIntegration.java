package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * Searches one category of item, such as backups or repositories, and gives the details of an item found.
 */
public interface GlobalSearchCategoryIntegration {

    /**
     * The items whose name holds the search text, at most limit of them.
     */
    List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException;

    /**
     * The details of the item with the vid, with dates for the client's offset to UTC in milliseconds.
     */
    Object getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException;
}
