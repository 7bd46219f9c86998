/*
 * Reads discovery items through an InventoryMiningIntegration chosen by the type of the current
 * external database settings. Each public method looks this integration up again and wraps any
 * failure in InventoryMiningServiceException. Queries run in read-only transactions.
 */
package com.company.product.services.inventory.facade;

import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.path.InventoryMiningServiceException;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InventoryMiningService
{
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Transactional(readOnly = true)
    public GetDiscoveryItemListResponse getDiscoveryItems(GetDiscoveryItemListRequest request) throws InventoryMiningServiceException {
        try {
            // The count is taken first and passed into the item query. Each step resolves the
            // integration separately.
            long total = getInventoryMiningIntegration().countDiscoveryItems(request);

            List<DiscoveryItemMiningDto> discoveryItems = getInventoryMiningIntegration().getDiscoveryItems(request, total);

            return new GetDiscoveryItemListResponse()
                    .setTotal(total)
                    .setList(discoveryItems);
        }
        catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getDiscoveryItemTypes() throws InventoryMiningServiceException {
        try {
            return getInventoryMiningIntegration().getDiscoveryItemTypes();
        }
        catch (Throwable t) {
            throw new InventoryMiningServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getNumberInventories() throws InventoryMiningServiceException
    {
        try
        {
            // An empty DataFilter is used, so the count covers all discovery items rather than a
            // filtered subset.
            return getInventoryMiningIntegration().countDiscoveryItems(new GetDiscoveryItemListRequest()
                    .setFilter(new DataFilter()));
        }
        catch (Throwable t)
        {
            throw new InventoryMiningServiceException(t);
        }
    }

    public InventoryMiningIntegration getInventoryMiningIntegration() throws InventoryMiningServiceException
    {
        try
        {
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // The integration is picked per call from the registered InventoryMiningIntegration
            // instances, keyed by the current database type, so a change of database settings
            // takes effect on the next call.
            return integrationLocatorService.getIntegrations(InventoryMiningIntegration.class)
                    .get(settings.getType());
        }
        catch (Throwable t)
        {
            throw new InventoryMiningServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countLocalTenantDiscoveryItems() throws InventoryMiningServiceException
    {
        try
        {

            // The local count is taken over the items this name-sorted request returns, not over
            // the total reported by getDiscoveryItems.
            DataFilter filter = DataFilter.createSortedByName();
            GetDiscoveryItemListResponse response = getDiscoveryItems(new GetDiscoveryItemListRequest()
                    .setFilter(filter)
                    .setSearchText(null));
            List<DiscoveryItemMiningDto> discoveryItems =
                    response.getList().stream().filter(t -> StringUtils.isEmpty(t.getMasterVid())).collect(Collectors.toList());

            return discoveryItems.size();
        }
        catch (Throwable t)
        {
            throw new InventoryMiningServiceException(t);
        }
    }
}
