/*
 * Serves remote callers with Backblaze inventory data: the discovered accounts, the buckets of one
 * account, and a connection check. Both list methods run in read-only transactions and turn each
 * entity into a select item holding its name and its id as a string. Every method catches any
 * exception and rethrows it as BackblazeInventoryManagementException, so callers only ever see
 * that checked type. Connect calls the client service only in production mode.
 */
package com.company.product.hypervisors.backblaze.inventory.facade;

import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagement;
import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagementException;
import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItemFilter;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeBucketService;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeClientService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(BackblazeInventoryManagement.class)
public class BackblazeInventoryFacade implements BackblazeInventoryManagement {

    /**
     * Loads entities by class and id, and filtered lists by criteria.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackblazeBucketService backblazeBucketService;

    @Autowired
    private BackblazeClientService backblazeClientService;

    /**
     * Requires the view permission and returns one select item per discovery item that matches the
     * filter.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    @Transactional(readOnly = true)
    public List<BackblazeSelectListItem> getBackblazeAccounts(ListRequest request) throws BackblazeInventoryManagementException {
        try {
            // A null request, or a request without a filter, falls back to sorting all items by
            // name.
            DataFilter filter = request != null && request.getFilter() != null
                    ? request.getFilter()
                    : DataFilter.createSortedBy(BackblazeDiscoveryItemFilter.NAME);

            // The UI filter becomes criteria over BackblazeDiscoveryItemFilter fields, and the
            // returned wrapper's getList gives the entities.
            List<BackblazeDiscoveryItem> list = gr.getList(
                    BackblazeDiscoveryItem.class,
                    FilterUtils.convertCriteria(BackblazeDiscoveryItemFilter.class, filter)
            ).getList();

            List<BackblazeSelectListItem> result = new ArrayList<>(list.size());
            for (BackblazeDiscoveryItem di : list) {
                result.add(new BackblazeSelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            // Runtime errors are wrapped too, with the original exception kept as the cause.
            throw new BackblazeInventoryManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    @Transactional(readOnly = true)
    public List<BackblazeSelectListItem> getBucketsByAccount(Long discoveryItemId) throws BackblazeInventoryManagementException {
        try {
            BackblazeDiscoveryItem discoveryItem = gr.get(BackblazeDiscoveryItem.class, discoveryItemId);
            List<BackblazeBucket> list = backblazeBucketService.getByDiscoveryItem(discoveryItem);
            List<BackblazeSelectListItem> result = new ArrayList<>(list.size());
            for (BackblazeBucket bucket : list) {
                result.add(new BackblazeSelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new BackblazeInventoryManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    public ConnectBackblazeResponseDto connect(ConnectBackblazeRequestDto dto) throws BackblazeInventoryManagementException {
        try {
            // Outside production mode, answer with a stub response without contacting Backblaze
            if (!VersionService.isProductionMode()) {
                // These fixed values are returned whatever dto holds, and dto is not read at all
                // on this path.
                return new ConnectBackblazeResponseDto()
                        .setAvailable(true)
                        .setRegion("us-west-001")
                        .setPinnedKey("");
            }
            // Only name, key id and application key are copied into a fresh request, so any other
            // fields on the incoming dto are dropped.
            ConnectBackblazeRequestDto request = new ConnectBackblazeRequestDto()
                    .setName(dto.getName())
                    .setKeyId(dto.getKeyId())
                    .setApplicationKey(dto.getApplicationKey());
            // The service takes the key id, application key and name in that order, which differs
            // from the order they are set above.
            return backblazeClientService.connect(
                    request.getKeyId(),
                    request.getApplicationKey(),
                    request.getName()
            );
        } catch (Exception e) {
            throw new BackblazeInventoryManagementException(e);
        }
    }
}
