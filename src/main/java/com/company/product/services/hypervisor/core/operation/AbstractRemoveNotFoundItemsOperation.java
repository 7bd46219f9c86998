package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes the inventory items that a refresh of a discovery item no longer found, given as a map
 * of type to ids, after the remove list was filtered of items still referenced.
 */
public abstract class AbstractRemoveNotFoundItemsOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    /**
     * Storage snapshot mappings go first, so no mapping points at a removed storage. Any failure
     * is wrapped in HypervisorDiscoveryServiceException.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return;
        }
        try {
            removeStorageSnapshotDeviceMapping(plannedForRemoval);
            removeItems(di, plannedForRemoval);
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    public abstract void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception;

    /**
     * Hypervisors without storage snapshot mappings have none to remove; those with them override
     * this.
     */
    protected void removeStorageSnapshotDeviceMapping(Map<HasTypeId, Set<Long>> plannedForRemoval) {
    }
}
