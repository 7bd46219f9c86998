/*
 * Exposes inventory operations as remote API methods that check their arguments, pass the work to
 * an injected node service or mining service, and wrap the results in ListResponse. Argument
 * checks run before each try block, while every service call sits inside a try that turns any
 * Throwable into InventoryManagementException. Methods that take a view type (collect, getPaths,
 * search) first pass it through checkMethodAllowed, which can refuse certain tree views to
 * non-master tenants. The only shared state is the two injected services.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.InventoryManagement;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.DiscoveryItemSearchRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.MethodNotAllowedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(InventoryManagement.class)
public class InventoryFacade implements InventoryManagement
{
    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private InventoryMiningService inventoryMiningService;

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @PreAuthorize("@InventoryFacadeSecurityCheckService.canCollect(authentication, #request)")
    public ListResponse<InventoryNode> collect(CollectInventoryRequest request) throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getViewType(), "common.error.empty.value",
                "request.viewType");
        // The root vid may be absent, so the check accepts null as well as a valid vid.
        ValidationUtils.assertNullOrValidVid(request.getRootNodeVid(), "common.error.empty.value",
                "request.rootNodeVid");
        // A failure from the checks above is raised outside this try, so it reaches the caller
        // unwrapped.
        try
        {
            // Runs before the collect call, so a disallowed view type never reaches the node
            // service.
            checkMethodAllowed(request.getViewType());
            List<InventoryNode> result = inventoryNodeService.collect(request);
            return new ListResponse<>(result);
        }
        catch (Throwable t)
        {
            // Catching Throwable wraps everything, including MethodNotAllowedException and Errors,
            // in the single exception type the interface declares.
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> getNodes(boolean fillInExtendedInfo, String... vidList)
            throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        // The vid array must hold between 1 and 20000 entries; an empty array is rejected like a
        // null one.
        ValidationUtils.assertInRange(vidList, 1, 20000,
                "common.error.array.length", "vidList", 1, 20000);
        try
        {
            InventoryNode[] nodes = inventoryNodeService.get(fillInExtendedInfo, vidList);
            // Arrays.asList wraps the returned array as a fixed-size list, so the response list
            // cannot grow or shrink.
            return new ListResponse<>(Arrays.asList(nodes));
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> getExistingNodes(boolean fillInExtendedInfo, String... vidList)
            throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        ValidationUtils.assertInRange(vidList, 1, 20000,
                "common.error.array.length", "vidList", 1, 20000);
        try
        {
            InventoryNode[] nodes =
                    inventoryNodeService.getExistingOnly(fillInExtendedInfo, vidList);
            return new ListResponse<>(Arrays.asList(nodes));
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<NamePathDto> getPaths(CollectInventoryPathRequest request)
            throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getViewType(), "common.error.empty.value",
                "request.viewType");
        // Only the presence of the vid list is checked here; unlike getNodes, no length bound
        // applies.
        ValidationUtils.assertNotNull(request.getVidList(), "common.error.empty.value", "request.vidList");
        try
        {
            checkMethodAllowed(request.getViewType());
            NamePathDto[] paths = inventoryNodeService.getPaths(request);
            return new ListResponse<>(Arrays.asList(paths));
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> list(ListInventoryRequest request) throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        // Node type and node id must come together: if either is set, both are required, so
        // nodeType without nodeId fails on request.nodeId. Only when both are null must
        // includeTypes be non-empty.
        if (request.getNodeType() != null || request.getNodeId() != null)
        {
            ValidationUtils.assertNotNull(request.getNodeId(), "common.error.empty.value",
                    "request.nodeId");
            ValidationUtils.assertNotNull(request.getNodeType(), "common.error.empty.value",
                    "request.nodeType");
        }
        else
        {
            ValidationUtils.assertNotEmpty(request.getIncludeTypes(), "common.error.empty.value",
                    "request.includeTypes");
        }
        if (request.getFilter() != null)
        {
            // Start may be any non-negative int, while count is capped at 1000 per page.
            ValidationUtils.assertInRange(request.getFilter().getStart(), 0, Integer.MAX_VALUE,
                    "common.error.valid.number.range", "request.filter.start");
            ValidationUtils.assertInRange(request.getFilter().getCount(), 0, 1000,
                    "common.error.valid.number.range", "request.filter.count");
        }
        try
        {
            if (request.getFilter() != null)
            {
                // Paged listing is tried first; a null page means the service produced no page,
                // and control falls through to the unpaged list below.
                ListResponse<InventoryNode> page = inventoryNodeService.listPage(request);
                if (page != null)
                {
                    return page;
                }
            }
            List<InventoryNode> result = inventoryNodeService.list(request);
            return new ListResponse<>(result);
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public Map listVirtualMachines(String... vidList) throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        try
        {
            // Keys are the vids exactly as passed, so a duplicate vid is queried again and
            // overwrites its earlier entry; an empty array returns an empty map.
            Map<String, List<InventoryNode>> map = new HashMap<>();

            for (String rootNodeVid : vidList)
            {
                // The vid is split into a type string (getOne) and a numeric id (getTwo), which
                // are passed in that order to listVirtualMachine.
                Pair<String, Long> typeId = InventoryTypeService.fromVid(rootNodeVid);
                List<InventoryNode> lst = inventoryNodeService
                        .listVirtualMachine(typeId.getOne(), typeId.getTwo());
                map.put(rootNodeVid, lst);
            }
            return map;
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> search(SearchInventoryRequest request)
            throws InventoryManagementException
    {
        // The request itself is not null-checked here. The filter is checked against the bounds 2
        // and 100 only when no item types are selected; with selected types, the filter is not
        // checked at all.
        if (request.getSelectedItemTypes() == null || request.getSelectedItemTypes().length == 0)
        {
            ValidationUtils.assertInRange(request.getFilter(), 2, 100, "common.error.short.value", "request.filter");
        }
        try
        {
            // A null view type skips the tenant restriction, since checkMethodAllowed only acts on
            // non-null types.
            checkMethodAllowed(request.getViewType());
            List<InventoryNode> result = inventoryNodeService.search(request);
            return new ListResponse<>(result);
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public String detectSourceAccount(String nodeType, String uuid) throws InventoryManagementException
    {
        ValidationUtils.assertNotNull(nodeType, "common.error.empty.value", "nodeType");
        ValidationUtils.assertNotNull(uuid, "common.error.empty.value", "uuid");
        try
        {
            return inventoryNodeService.detectSourceAccount(nodeType, uuid);
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }

    private void checkMethodAllowed(ApiConstants.INVENTORY_VIEW_TYPE type) throws MethodNotAllowedException
    {
        // The restriction applies only in multitenancy mode; with it off, or with a null type,
        // every view type is allowed.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && type != null)
        {
            // AD_GROUP_USER_TREE and TENANT_INVENTORY_TREE are the only master-only types. For
            // example, a non-master tenant asking for TENANT_INVENTORY_TREE gets
            // MethodNotAllowedException, which the calling method then wraps.
            boolean typeAllowInMasterOnly = ApiConstants.INVENTORY_VIEW_TYPE.AD_GROUP_USER_TREE == type
                    || ApiConstants.INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE == type;
            if (typeAllowInMasterOnly && !MultitenancyInfoService.isMasterTenant())
            {
                throw new MethodNotAllowedException(
                        Lang.get("services.auth.runas.method.not.allowed.for.non.master.tenant"));
            }
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryDiscoveryItemDto> getDiscoveryItems(DiscoveryItemSearchRequest request) throws InventoryManagementException
    {
        try
        {
            // Only the filter and search text are copied from the incoming request into the mining
            // request.
            GetDiscoveryItemListResponse response = inventoryMiningService.getDiscoveryItems(new GetDiscoveryItemListRequest()
                    .setFilter(request.getFilter())
                    .setSearchText(request.getSearchText()));

            // Each mining result becomes a DTO whose realId keeps the source item's id, and whose
            // hypervisor type is converted from the item's type through DtoHelperService.
            List<InventoryDiscoveryItemDto> collect = response.getList().stream().map(discoveryItem -> {
                InventoryDiscoveryItemDto inventoryDiscoveryItemDto = new InventoryDiscoveryItemDto()
                        .setRealId(discoveryItem.getId())
                        .setName(discoveryItem.getName())
                        .setMasterVid(discoveryItem.getMasterVid())
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, discoveryItem.getType()))
                        .setItemTypeDisplay(discoveryItem.getItemTypeDisplay());

                try {
                    // Fills in further details on the DTO in place, so the same object is returned
                    // below.
                    inventoryNodeService.getInventoryDetails(inventoryDiscoveryItemDto);
                } catch (InventoryCollectorException e) {
                    // The lambda cannot throw the checked collector exception, so it is wrapped
                    // unchecked here; the outer catch then wraps it again in
                    // InventoryManagementException.
                    throw new RuntimeException(e);
                }

                return inventoryDiscoveryItemDto;
            }).collect(Collectors.toList());

            // Ids are renumbered from 1 in list order, so three items get ids 1, 2 and 3 whatever
            // their realId values.
            for (int i = 1; i <= collect.size(); i++) {
                collect.get(i - 1).setId(i);
            }

            // The total comes from the mining response rather than the list size, so it can exceed
            // the number of items returned; the long value is narrowed to int.
            return new ListResponse<>(collect, Long.valueOf(response.getTotal()).intValue());
        }
        catch (Throwable t)
        {
            throw new InventoryManagementException(t);
        }
    }
}
