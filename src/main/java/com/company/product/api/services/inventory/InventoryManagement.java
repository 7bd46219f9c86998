package com.company.product.api.services.inventory;

import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.DiscoveryItemSearchRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Map;

/**
 * Remote API of inventory.
 */
public interface InventoryManagement {

    ListResponse<InventoryNode> collect(CollectInventoryRequest request) throws InventoryManagementException;

    ListResponse<InventoryNode> getNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;

    ListResponse<InventoryNode> getExistingNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;

    ListResponse<NamePathDto> getPaths(CollectInventoryPathRequest request) throws InventoryManagementException;

    ListResponse<InventoryNode> list(ListInventoryRequest request) throws InventoryManagementException;

    Map listVirtualMachines(String... vidList) throws InventoryManagementException;

    ListResponse<InventoryNode> search(SearchInventoryRequest request) throws InventoryManagementException;

    String detectSourceAccount(String nodeType, String uuid) throws InventoryManagementException;

    ListResponse<InventoryDiscoveryItemDto> getDiscoveryItems(DiscoveryItemSearchRequest request) throws InventoryManagementException;
}
