/*
 * Declares the contract an inventory source implements: it reports its supported views and
 * listable types, collects, lists, searches and resolves paths for inventory nodes, fetches
 * virtual machines for a group, fills in discovery item details and converts discovery items to
 * DTOs. Two operations have defaults that an implementation must override to support them: paging
 * returns null, and source account detection throws.
 */
package com.company.product.services.inventory.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Collection;
import java.util.List;

public interface InventoryCollector {
    Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews();
    Collection<? extends HasTypeId> getListableTypes();
    List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException;
    NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException;

    List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException;

    /**
     * Unless overridden this returns null rather than a page, so a caller must treat null as
     * "paging not supported" and fall back to list.
     */
    default ListResponse<InventoryNode> listPage (ListInventoryRequest request) throws InventoryCollectorException {
        return null;
    };

    List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException;
    List<InventoryNode> getVirtualMachines(Long groupId, String webStateToken) throws Exception;
    Collection<? extends HasTypeId> getListArtificialTypes();
    /**
     * Unless overridden this always fails with an InventoryCollectorException whose message is
     * "Unsupported operation".
     */
    default String detectSourceAccount (String nodeType, String uuid) throws InventoryCollectorException {
        throw new InventoryCollectorException("Unsupported operation");
    };

    void getInventoryDetails(InventoryDiscoveryItemDto item) throws InventoryCollectorException;

    <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem item) throws InventoryCollectorException;
}
