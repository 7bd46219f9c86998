/*
 * Spring service that reads and changes discovery items through the generic resolver. It finds
 * items in intermediate statuses, finds items by endpoint and access key, reads an item's regions
 * and counts the buckets across those regions. Status and state changes run in write transactions
 * that flush the change and log it to the discovery alerter. Methods that modify or walk a passed
 * item reattach it first. Every method except getByEndpointAndAccessKey wraps any Throwable in
 * QuObjectDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.quobject.discovery.core.services;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectDiscoveryItemServiceException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectRegion;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectStateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QuObjectDiscoveryItemService {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private QuObjectRegionService quObjectRegionService;

    @Transactional(
            readOnly = true
    )
    public Collection<QuObjectDiscoveryItem> getInIntermediateStatuses() throws QuObjectDiscoveryItemServiceException {
        try {
            // The "stateInfo" alias lets the criterion match "stateInfo.status" against the
            // collection of intermediate states.
            return this.gr.getMultipleByAttribute(
                    QuObjectDiscoveryItem.class,
                    Restriction.withAlias(new String[]{"stateInfo"}),
                    new Object[]{"stateInfo.status", QuObjectStateInfo.STATUS.getIntermediateStates()});
        } catch(Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }

    /**
     * rollbackFor Throwable makes checked exceptions roll back too, not only runtime exceptions
     * and errors.
     */
    @Transactional(
            readOnly = false,
            rollbackFor = Throwable.class
    )
    public void setStatus(
            QuObjectDiscoveryItem di,
            QuObjectStateInfo.STATUS status) throws QuObjectDiscoveryItemServiceException
    {
        try {
            di = this.gr.reattach(di);

            // Nothing is saved or logged when reattach yields null or the status is already the
            // requested one, so repeated calls with the same status are no-ops.
            if (di != null && di.getStateInfo().getStatus() != status) {
                QuObjectStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);

                // Every status except NONE clears the alert, and setting NONE keeps any existing
                // alert.
                if (QuObjectStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }

                // Only the state info is flushed here, because the item itself is not changed.
                this.gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "quobject.services.discovery.item.status.change", status);
            }
        } catch(Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }

    @Transactional(
            readOnly = false,
            rollbackFor = Throwable.class
    )
    public QuObjectDiscoveryItem setState(
            QuObjectDiscoveryItem di,
            Stateful.STATE state,
            boolean preserveAlarms) throws QuObjectDiscoveryItemServiceException
    {
        try {
            di = this.gr.reattach(di);
            // Any state change resets the status to NONE and the progress to 0, whether or not the
            // new state is ok.
            di.getStateInfo().setState(state).setStatus(QuObjectStateInfo.STATUS.NONE).setProgress(0);

            // Only ok states clear the alert, apply pending edits and reset the change status; a
            // non-ok state keeps them and is logged with the "reset" message key instead.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(QuObjectStateInfo.CHANGE_STATUS.NONE);

                // Passing preserveAlarms as true keeps the item's alarms in the alerter even after
                // a successful state.
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }

            this.gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "quobject.services.discovery.item.state.change" : "quobject.services.discovery.item.state.reset", state);
            return di;
        } catch(Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }

    public List<QuObjectDiscoveryItem> getByEndpointAndAccessKey(String endpoint, String accessKey){
        // Both attributes must match; a null restriction means no ordering is applied, and
        // failures propagate without being wrapped.
        Object[] criteria = {"endpoint",endpoint,
                "accessKey", accessKey};
        return gr.getMultipleByAttribute(QuObjectDiscoveryItem.class, null, criteria);
    }

    public void updateLastViewed(Long id) throws QuObjectDiscoveryItemServiceException {
        try {
            // The item is loaded by a vid built from the discovery item type and the id, and an id
            // with no item is silently ignored.
            QuObjectDiscoveryItem di = (QuObjectDiscoveryItem)InventoryUtils.get(this.gr, InventoryTypeService.toVid(QuObjectConstants.TYPE.QUOBJECT_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                this.gr.save(di);
            }
        } catch(Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }

    public List<String> getRegions(final QuObjectDiscoveryItem di) throws QuObjectDiscoveryItemServiceException {
        try {
            // Reattaching and initializing inside the read closure loads the region collection
            // while the session is open, so the returned list can be used after the closure ends.
            return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                public <T> T execute() throws Exception {
                    QuObjectDiscoveryItem localDi = QuObjectDiscoveryItemService.this.gr.reattach(di);
                    QuObjectDiscoveryItemService.this.gr.initialize(localDi.getRegions());
                    return (T)localDi.getRegions();
                }
            });
        } catch(Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }

    public int getBucketCount(QuObjectDiscoveryItem di) throws QuObjectDiscoveryItemServiceException {
        try {
            List<QuObjectRegion> regions = quObjectRegionService.get(di);
            // A null restriction is passed since only the count of buckets in the item's regions
            // is needed.
            return this.gr.getInstanceCount(QuObjectBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new QuObjectDiscoveryItemServiceException(t);
        }
    }
}
