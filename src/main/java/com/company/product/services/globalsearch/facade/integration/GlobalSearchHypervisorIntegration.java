package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * What a hypervisor integration adds to the global search: the SQL queries that find its protected, unprotected and
 * replica items, and the details of such an item.
 */
public interface GlobalSearchHypervisorIntegration {

    ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException;

    ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException;

    List<String> buildProtectedItemQuery(String searchText);

    List<String> buildUnprotectedItemQuery(String searchText);

    List<String> buildReplicaQuery(String searchText);

    /**
     * The text of a sub type as the queries give it.
     */
    String getSubTypeString(Object subType);

    /**
     * Completes the sub type of an item found.
     */
    void updateSubTypeItem(ItemDto item);
}
