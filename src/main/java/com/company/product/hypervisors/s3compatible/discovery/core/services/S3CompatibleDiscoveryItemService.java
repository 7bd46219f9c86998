/*
 * Spring service that reads and updates persisted S3-compatible discovery items through the
 * generic resolver. Status and state changes reattach the given item, change its state info,
 * flush, and then log an info message through the discovery alerter. Read helpers find items by
 * intermediate status or by endpoint and access key, load an item's regions inside a read closure,
 * and count buckets across those regions. All methods except getByEndpointAndAccessKey wrap any
 * Throwable in S3CompatibleDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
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
public class S3CompatibleDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;


    @Transactional(readOnly = true)
    public Collection<S3CompatibleDiscoveryItem> getInIntermediateStatuses() throws S3CompatibleDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", S3CompatibleStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setStatus(S3CompatibleDiscoveryItem di, S3CompatibleStateInfo.STATUS status) throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Nothing is saved or logged when reattach yields null or the status is already the
            // requested one, so repeating the same call is a no-op.
            if (di != null && di.getStateInfo().getStatus() != status) {
                S3CompatibleStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // The alert is cleared for every status except NONE; moving to NONE keeps whatever
                // alert is already stored.
                if (S3CompatibleStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info entity is saved here, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public S3CompatibleDiscoveryItem setState(S3CompatibleDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms) throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            if (di == null) {
                return null;
            }
            // Whatever the target state, status is reset to NONE and progress to 0.
            di.getStateInfo()
                    .setState(state)
                    .setStatus(S3CompatibleStateInfo.STATUS.NONE)
                    .setProgress(0);
            // Only an ok state clears the alert, applies pending edit changes and resets the
            // change status; alarms are also cleared unless the caller asks to keep them.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            // The message key depends on the state: state.change when it is ok, state.reset
            // otherwise.
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "s3compatible.services.discovery.item.state.change" : "s3compatible.services.discovery.item.state.reset", state);
            // The reattached instance is returned, so callers should use it rather than the object
            // they passed in.
            return di;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    /**
     * Matches on both endpoint and access key with no extra restriction; this method has no
     * transaction annotation and lets resolver exceptions propagate unwrapped.
     */
    public List<S3CompatibleDiscoveryItem> getByEndpointAndAccessKey(String endpoint, String accessKey) {
        return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class,
                null,
                "endpoint", endpoint,
                "accessKey", accessKey);
    }

    public void updateLastViewed(Long id) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The item is looked up by a vid built from the discovery item type and the numeric
            // id; an unknown id is silently ignored.
            S3CompatibleDiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                // Uses save rather than saveAndFlush, unlike the status and state methods.
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public List<String> getRegions(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The closure reattaches the item and initializes its regions collection inside the
            // read call, so the returned list is loaded before it leaves that scope.
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    S3CompatibleDiscoveryItem localDi = gr.reattach(di);
                    gr.initialize(localDi.getRegions());
                    return (T) localDi.getRegions();
                }
            });
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public int getBucketCount(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
            // Counts buckets whose region is in the item's region list, as returned by the region
            // service.
            return gr.getInstanceCount(S3CompatibleBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }
}
