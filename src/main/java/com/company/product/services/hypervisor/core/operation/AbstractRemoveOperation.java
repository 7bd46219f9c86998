/*
 * Removes one discovery item and reports whether removal is allowed. canRun gathers what blocks
 * removal: dependent jobs, tenants that use the item and a dependent ransomware exclusion item.
 * run reattaches and exclusively locks the item, clears its alarms, lets the subclass remove its
 * contents as type T, drops alarm tracking, deletes the item and raises a removed or failed event,
 * in one transaction.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemoveFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemovedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractRemoveOperation<T> extends AbstractDiscoveryOperation {

    @Autowired
    protected JobService jobService;

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    /**
     * The check passes only when the list is empty, and the list holds every blocker so the caller
     * can show them. A failure in any of the three lookups is wrapped in
     * HypervisorDiscoveryServiceException.
     */
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {

            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));

            List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);

            List<Identifiable> blockingItems = new ArrayList<>(response.getBlockingJobs().size() + tenants.size());
            blockingItems.addAll(response.getBlockingJobs());
            blockingItems.addAll(tenants);

            // The exclusion item is looked up by the item's vid; null means none blocks removal.
            Identifiable dependentRansomwareExclusionItem = ransomwareExclusionItemService.getFakeDependentRansomwareExclusionObjectByDiVid(InventoryTypeService.toVid(di));
            if (dependentRansomwareExclusionItem != null) {
                blockingItems.add(dependentRansomwareExclusionItem);
            }

            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }

    }

    /**
     * rollbackFor Throwable makes checked exceptions, such as the wrapped one thrown below, roll
     * back the transaction too, which Spring does not do by default.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(DiscoveryItem di) throws HypervisorDiscoveryServiceException {

        LockResult lock = null;

        try {

            di = gr.reattach(di);
            // The item is reattached before and after taking the lock, so removal works on state
            // read while the lock is held.
            lock = this.lockExclusively(di, LockOwner.create(Lang.get("services.discovery.item.lock.removal")),
                    LockingConstants.LOCK_REASON.DELETE);

            // reattach after acquiring the lock
            di = gr.reattach(di);

            // Alarms, contents and alarm tracking go before gr.remove deletes the item itself.
            alerter.clearAlarmsForItem(di);

            // use object of T
            removeDiscoveryItemContents((T) di);

            removeUnsupportedAlarmTracking(di);

            gr.remove(di);

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemovedEvent(di));
        } catch (Throwable t) {
            // The failed event is raised for every error, even one before the lock was taken.
            alerter.eventError(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemoveFailedEvent(di));
            throw new HypervisorDiscoveryServiceException(t);
        } finally {
            // Runs on every path; lock is still null if reattaching or locking failed first.
            lockService.unlock(lock);
        }
    }

    /**
     * An exception thrown here fails the whole removal and rolls the transaction back.
     */
    protected abstract void removeDiscoveryItemContents(T item) throws HypervisorDiscoveryServiceException;

    /**
     * Logs a localized notice with the item name, then drops its alarm tracking; any failure is
     * reported through alerter and swallowed, so it does not stop the removal.
     */
    private void removeUnsupportedAlarmTracking(DiscoveryItem di) {
        try {
            alerter.l7info("services.alarm.tracking.unsupported.remove.di", di.getName());
            alarmTrackingService.removeTracking(di);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
